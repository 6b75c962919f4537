// Stand-in for the maker's support library (com.renletro.utils.http): helpers for HTTP header values.
package com.renletro.utils.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderValueParser;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.xml.ToXML;

/**
 * Reads and builds header values. Content types can name the class that reads the body, in a
 * "parser" parameter (an XML reader) or a "marshaler" parameter (a Marshaler), so a client can pick
 * how to read the response.
 */
public final class Headers {

  public static final String PARAM_PARSER = "parser";
  public static final String PARAM_MARSHALER = "marshaler";

  private Headers() {
  }

  /** The media types of an Accept header, highest q first, without those of q=0. */
  public static List<String> listPreferredMimeTypes(String acceptHeader) {
    final List<String> types = new ArrayList<String>();
    final List<Double> weights = new ArrayList<Double>();
    for (HeaderElement e : parse(acceptHeader)) {
      String type = e.getName().trim();
      if (0 == type.length()) {
        continue;
      }
      double q = 1.0;
      NameValuePair qp = e.getParameterByName("q");
      if (null != qp && null != qp.getValue()) {
        try {
          q = Double.parseDouble(qp.getValue().trim());
        } catch (NumberFormatException ignore) {
          q = 0.0;
        }
      }
      if (q > 0.0) {
        types.add(type);
        weights.add(q);
      }
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < types.size(); i++) {
      order.add(i);
    }
    // stable: equal weights keep the header's order
    Collections.sort(order, new Comparator<Integer>() {
      @Override
      public int compare(Integer a, Integer b) {
        return Double.compare(weights.get(b), weights.get(a));
      }
    });
    List<String> sorted = new ArrayList<String>();
    for (Integer i : order) {
      sorted.add(types.get(i));
    }
    return sorted;
  }

  /** The charset parameter of a Content-Type, or null. */
  public static String getCharsetName(String contentType) {
    return parameter(contentType, "charset");
  }

  /** The media type of a Content-Type without its parameters, or null. */
  public static String getMimeType(String contentType) {
    HeaderElement[] e = parse(contentType);
    if (0 == e.length || 0 == e[0].getName().trim().length()) {
      return null;
    }
    return e[0].getName().trim();
  }

  /** True when a Cache-Control value holds the no-cache directive. */
  public static boolean isNoCache(String cacheControlValue) {
    for (HeaderElement e : parse(cacheControlValue)) {
      if ("no-cache".equalsIgnoreCase(e.getName().trim())) {
        return true;
      }
    }
    return false;
  }

  /** An XML content type naming the class that reads the body. */
  public static String createXmlParserContentType(Class<?> readerClass) {
    String type = MIME.APPLICATION_XML.toContentType();
    return null == readerClass ? type : type + "; " + PARAM_PARSER + "=" + readerClass.getName();
  }

  public static String createXmlParserContentType(ToXML data) {
    return createXmlParserContentType(null == data ? null : data.xmlReaderClass());
  }

  /** The reader class named in a content type, or null. */
  public static String getXmlParserFromHeader(String contentType) {
    return parameter(contentType, PARAM_PARSER);
  }

  /** The marshaler's output type naming the marshaler class. */
  public static String createMarshalerContentType(Marshaler m) {
    return m.getOutputMIME().toContentType() + "; " + PARAM_MARSHALER + "=" + m.getClass().getName();
  }

  /** The marshaler class named in a content type, or null. */
  public static String getMarshalerFromHeader(String contentType) {
    return parameter(contentType, PARAM_MARSHALER);
  }

  /**
   * Reads "Basic base64(user:password)"; null for a missing, non-Basic or malformed header. A null
   * charset reads UTF-8.
   */
  public static Credentials decodeBasicAuthorisationHeader(String header, Charset cs) {
    return decodeBasicAuthorisationHeader(header, cs, null);
  }

  public static Credentials decodeBasicAuthorisationHeader(String header, Charset cs, String realm) {
    if (null == header) {
      return null;
    }
    String h = header.trim();
    if (h.length() < 6 || !h.substring(0, 6).equalsIgnoreCase("Basic ")) {
      return null;
    }
    String text;
    try {
      byte[] raw = Base64.getDecoder().decode(h.substring(6).trim());
      text = new String(raw, null == cs ? StandardCharsets.UTF_8 : cs);
    } catch (IllegalArgumentException bad) {
      return null;
    }
    int colon = text.indexOf(':');
    if (-1 == colon) {
      return null;
    }
    return new Credentials(text.substring(0, colon), text.substring(colon + 1), realm, "Basic");
  }

  private static String parameter(String value, String name) {
    HeaderElement[] e = parse(value);
    if (0 == e.length) {
      return null;
    }
    NameValuePair p = e[0].getParameterByName(name);
    return null == p ? null : p.getValue();
  }

  private static HeaderElement[] parse(String value) {
    if (null == value || 0 == value.trim().length()) {
      return new HeaderElement[0];
    }
    try {
      return BasicHeaderValueParser.parseElements(value, null);
    } catch (ParseException bad) {
      return new HeaderElement[0];
    }
  }
}
