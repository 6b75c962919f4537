// Stand-in for the maker's support library (com.renletro.utils): finds localised files under a root directory.
package com.renletro.utils.io;

import java.io.File;

/**
 * Resolves request paths under a root directory laid out by locale, e.g. root/fr/index.html and
 * root/en/index.html. A path is looked up in the requested locale's directory, then in the
 * default locale's, then directly under the root.
 */
public class LocaleFileResolver {
  public static final String DEFAULT_LOCALE = "en";

  private final File root;

  public LocaleFileResolver(File root) {
    this.root = root;
  }

  /** The first existing file for the path, or null when there is none. */
  public File get(String relativePath, String locale) {
    String path = (null == relativePath) ? "" : relativePath.replaceFirst("^/+", "");
    if (null != locale && 0 != locale.length()) {
      File localised = new File(new File(root, locale), path);
      if (localised.exists()) {
        return localised;
      }
    }
    File fallback = new File(new File(root, DEFAULT_LOCALE), path);
    if (fallback.exists()) {
      return fallback;
    }
    File plain = new File(root, path);
    return plain.exists() ? plain : null;
  }
}
