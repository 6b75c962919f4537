// Stand-in for the maker's support library (com.renletro.utils.http.tasks): fetches a properties document over HTTP.
package com.renletro.utils.http.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.commandline.Parameters;

/**
 * GETs a Java properties document, in the plain form or, for an XML content type, the XML form.
 */
public class GetProperties extends SimpleHttpRequestTask {

  private Parameters properties;

  public GetProperties(URL url) {
    super(url);
  }

  @Override
  protected String accept() {
    return "text/plain, application/xml;q=0.5, */*;q=0.1";
  }

  @Override
  protected void read(HttpEntity entity) throws IOException {
    ContentType type = ContentType.get(entity);
    Properties p = new Properties();
    try (InputStream in = entity.getContent()) {
      if (null != type && type.getMimeType().toLowerCase().endsWith("xml")) {
        p.loadFromXML(in);
      } else {
        Charset cs = null == type || null == type.getCharset() ? StandardCharsets.ISO_8859_1 : type.getCharset();
        p.load(new InputStreamReader(in, cs));
      }
    }
    properties = new Configuration(p);
  }

  /** The properties read by call(), or null when nothing was loaded. */
  public Parameters getProperties() throws IOException {
    return properties;
  }
}
