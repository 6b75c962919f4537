// Stand-in for the maker's support library (com.renletro.utils): URI, path and query string helpers.
package com.renletro.utils.uri;

import com.renletro.utils.Property;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for URI strings. All are null-safe and throw no checked exceptions.
 */
public final class URIHelper {
  /** scheme "://" authority, then the rest. */
  private static final Pattern ABSOLUTE = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/?#]*)(.*)$");
  /** Characters of a plain URL path; regular expression characters are not among them. */
  private static final Pattern URL_PATH = Pattern.compile("^[A-Za-z0-9._~%!&',;=:@/-]+$");
  private static final String[] ANY_HOST = {"*", "0.0.0.0", "::", "[::]"};

  private URIHelper() {
  }

  /**
   * Joins the parts with single '/' separators, skipping null or empty parts. The first part keeps
   * its start (a leading '/' or "scheme://"), and the result has no trailing '/' unless it is
   * just "/". Null when every part is null.
   */
  public static String buildURI(CharSequence... parts) {
    StringBuilder uri = null;
    boolean rooted = false;
    for (CharSequence part : parts) {
      if (null == part) {
        continue;
      }
      String text = part.toString();
      if (null == uri) {
        rooted = text.startsWith("/");
        uri = new StringBuilder(stripTrailing(text));
        continue;
      }
      text = stripTrailing(text.replaceFirst("^/+", ""));
      if (0 == text.length()) {
        continue;
      }
      if (rooted || 0 != uri.length()) {
        uri.append('/');
      }
      uri.append(text);
    }
    if (null == uri) {
      return null;
    }
    return (rooted && 0 == uri.length()) ? "/" : uri.toString();
  }

  private static String stripTrailing(String text) {
    int end = text.length();
    while (0 < end && '/' == text.charAt(end - 1) && !text.substring(0, end).endsWith("://")) {
      end--;
    }
    return text.substring(0, end);
  }

  /** The scheme of an absolute URI, e.g. "http"; null otherwise. */
  public static String getProtocol(String uri) {
    Matcher m = absolute(uri);
    return (null == m) ? null : m.group(1);
  }

  /** The host of an absolute URI, without user info, port or IPv6 brackets; null when none. */
  public static String getHost(String uri) {
    String authority = getAuthority(uri);
    if (null == authority) {
      return null;
    }
    if (authority.startsWith("[")) {
      int close = authority.indexOf(']');
      return (0 < close) ? authority.substring(1, close) : null;
    }
    int colon = authority.lastIndexOf(':');
    String host = (0 <= colon) ? authority.substring(0, colon) : authority;
    return (0 == host.length()) ? null : host;
  }

  /** The explicit port of an absolute URI, or -1 when it has none. */
  public static int getPort(String uri) {
    String authority = getAuthority(uri);
    if (null == authority) {
      return -1;
    }
    int colon = authority.lastIndexOf(':');
    if (colon < 0 || colon < authority.lastIndexOf(']')) {
      return -1;
    }
    try {
      return Integer.parseInt(authority.substring(colon + 1));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** host[:port] of an absolute URI, without user info; null when there is no authority. */
  public static String getAuthority(String uri) {
    Matcher m = absolute(uri);
    if (null == m) {
      return null;
    }
    String authority = m.group(2);
    authority = authority.substring(authority.lastIndexOf('@') + 1);
    return (0 == authority.length()) ? null : authority;
  }

  /** True for a URI without a scheme, such as a path; false for null. */
  public static boolean isRelative(String uri) {
    return null != uri && null == absolute(uri);
  }

  /**
   * True when both authorities name the same host and port. Host names compare ignoring case, a
   * missing port counts as 80, and a wildcard host ("*", "0.0.0.0", "::") matches any host.
   */
  public static boolean areAuthoritiesEqual(String a, String b) {
    if (null == a || null == b) {
      return a == b;
    }
    String hostA = getHost("x://" + a);
    String hostB = getHost("x://" + b);
    int portA = getPort("x://" + a);
    int portB = getPort("x://" + b);
    if ((portA < 0 ? 80 : portA) != (portB < 0 ? 80 : portB)) {
      return false;
    }
    return isAnyHost(hostA) || isAnyHost(hostB) || (null != hostA && hostA.equalsIgnoreCase(hostB));
  }

  private static boolean isAnyHost(String host) {
    for (String any : ANY_HOST) {
      if (any.equals(host)) {
        return true;
      }
    }
    return false;
  }

  /** This machine's host name, or "localhost" when it cannot be found. */
  public static String getLocalHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  /** The last segment of a path, ignoring a trailing '/', e.g. "a/b/c.txt" gives "c.txt". */
  public static String getLastSegment(String path) {
    if (null == path) {
      return null;
    }
    String trimmed = stripTrailing(path);
    return trimmed.substring(trimmed.lastIndexOf('/') + 1);
  }

  /**
   * The first segment of a path or of a "#/..." fragment, e.g. "/app/x" and "#/app/x" give "app";
   * a query or fragment ends it.
   */
  public static String getFirstSegment(String path) {
    if (null == path) {
      return null;
    }
    String rest = path.replaceFirst("^[#/]+", "");
    int end = 0;
    while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0) {
      end++;
    }
    return rest.substring(0, end);
  }

  /** The non-empty segments of a path, in order. */
  public static LinkedList<String> getPathSegments(String path) {
    LinkedList<String> segments = new LinkedList<String>();
    if (null != path) {
      for (String segment : path.split("/")) {
        if (0 != segment.length()) {
          segments.add(segment);
        }
      }
    }
    return segments;
  }

  /** The path without its first segment, e.g. "/en/index.html" gives "/index.html"; "" if none. */
  public static String removeFirstSegment(String path) {
    if (null == path) {
      return null;
    }
    String rest = path.replaceFirst("^/+", "");
    int slash = rest.indexOf('/');
    return (slash < 0) ? "" : rest.substring(slash);
  }

  /**
   * An absolute URI without its scheme and authority, e.g. "http://h:80/a?b" gives "/a?b" and
   * "http://h" gives "/". Anything else is returned as it is.
   */
  public static String toRelativePath(String uri) {
    Matcher m = absolute(uri);
    if (null == m) {
      return uri;
    }
    String rest = m.group(3);
    return (0 == rest.length()) ? "/" : rest;
  }

  /** The URL-decoded value of the first parameter with the name; "" without '='; null if absent. */
  public static String readParamFromQueryString(String key, String query, String encoding) {
    if (null == key || null == query) {
      return null;
    }
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      String name = decode((equals < 0) ? pair : pair.substring(0, equals), encoding);
      if (key.equals(name)) {
        return (equals < 0) ? "" : decode(pair.substring(equals + 1), encoding);
      }
    }
    return null;
  }

  public static boolean hasParameter(String name, String query, String encoding) {
    return null != readParamFromQueryString(name, query, encoding);
  }

  /**
   * The parameters of a query string, URL-decoded as UTF-8, in order of first appearance. A name
   * given more than once has one property whose value is the List of its values. Empty for null.
   */
  public static List<Property<?>> readQueryString(String query) {
    Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    if (null != query) {
      for (String pair : query.split("&")) {
        if (0 == pair.length()) {
          continue;
        }
        int equals = pair.indexOf('=');
        String name = decode((equals < 0) ? pair : pair.substring(0, equals), "UTF-8");
        String value = (equals < 0) ? "" : decode(pair.substring(equals + 1), "UTF-8");
        List<String> list = values.get(name);
        if (null == list) {
          list = new ArrayList<String>(1);
          values.put(name, list);
        }
        list.add(value);
      }
    }
    List<Property<?>> properties = new ArrayList<Property<?>>(values.size());
    for (Map.Entry<String, List<String>> e : values.entrySet()) {
      List<String> list = e.getValue();
      if (1 == list.size()) {
        properties.add(new Property<String>(e.getKey(), list.get(0)));
      } else {
        properties.add(new Property<List<String>>(e.getKey(), list));
      }
    }
    return properties;
  }

  /**
   * True when the child path is the parent path or lies under it, segment-wise. A null parent
   * (no restriction) contains every path.
   */
  public static boolean isParentAndChild(String parentPath, String childPath) {
    if (null == parentPath) {
      return true;
    }
    if (null == childPath) {
      return false;
    }
    String parent = stripTrailing(parentPath);
    if (!childPath.startsWith(parent)) {
      return false;
    }
    return childPath.length() == parent.length() || '/' == childPath.charAt(parent.length());
  }

  /** True when the URI starts with the scheme and "://", ignoring case. */
  public static boolean isURI(String scheme, String uri) {
    return null != scheme && null != uri && uri.regionMatches(true, 0, scheme + "://", 0, scheme.length() + 3);
  }

  /** True for a plain URL path such as "/api/v1.0/", false for one with regular expression characters. */
  public static boolean isValidURLPath(String path) {
    return null != path && URL_PATH.matcher(path).matches();
  }

  private static Matcher absolute(String uri) {
    if (null == uri) {
      return null;
    }
    Matcher m = ABSOLUTE.matcher(uri.trim());
    return m.matches() ? m : null;
  }

  private static String decode(String text, String encoding) {
    try {
      return URLDecoder.decode(text, null == encoding ? "UTF-8" : encoding);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return text;
    }
  }
}
