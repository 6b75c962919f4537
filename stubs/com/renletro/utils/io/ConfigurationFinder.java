// Stand-in for the maker's support library (com.renletro.utils): locates and reads a properties file.
package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Finds a properties file or resource the way {@link ResourceFinder} does and reads it as a
 * Configuration.
 */
public class ConfigurationFinder extends ResourceFinder {

  public ConfigurationFinder(String source) {
    super(source);
  }

  /**
   * The properties read from the resource; empty when it is missing.
   *
   * @throws UncheckedIOException if the resource cannot be read.
   */
  public Configuration getConfiguration() {
    Properties properties = new Properties();
    if (!isMissing()) {
      try {
        InputStream in = getURL().openStream();
        try {
          properties.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read configuration " + getResourcePath(), e);
      }
    }
    return new Configuration(properties);
  }
}
