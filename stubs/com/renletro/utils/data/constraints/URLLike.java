// Stand-in for the maker's support library (com.renletro.utils): a constraint on URL paths.
package com.renletro.utils.data.constraints;

import java.util.regex.Pattern;

/**
 * Matches URL paths, either against a regular expression (the whole path must match) or against a
 * literal path, which matches itself and everything below it ("/api" matches "/api" and
 * "/api/users", not "/apis").
 */
public class URLLike {

  private final Pattern pattern;
  private final String path;

  public URLLike(Pattern pattern) {
    this.pattern = pattern;
    this.path = null;
  }

  public URLLike(String urlPath) {
    this.pattern = null;
    this.path = urlPath;
  }

  /** True when the URL path is allowed by this constraint; null never is. */
  public boolean allow(String url) {
    if (null == url) {
      return false;
    }
    if (null != pattern) {
      return pattern.matcher(url).matches();
    }
    if (url.equals(path) || path.endsWith("/") && url.equals(path.substring(0, path.length() - 1))) {
      return true;
    }
    return url.startsWith(path.endsWith("/") ? path : path + "/");
  }

  @Override
  public String toString() {
    return null != pattern ? pattern.pattern() : path;
  }
}
