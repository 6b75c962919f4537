// Stand-in for the maker's support library (com.renletro.utils): application configuration.
package com.renletro.utils.app;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.commandline.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of an application or one of its parts: string properties with typed getters and
 * change listeners, loaded from properties, other bags, maps or a command line.
 */
public class Configuration extends Parameters {
  private static final long serialVersionUID = 1L;

  public Configuration() {
  }

  public Configuration(Properties defaults) {
    loadProperties(defaults);
  }

  public Configuration(PropertyBag defaults) {
    loadProperties(defaults);
  }

  public Configuration(PropertySet defaults) {
    loadProperties(defaults);
  }

  /** Sets every entry of the map, skipping null values, and returns this. */
  public Configuration loadMap(Map<String, ?> map) {
    if (null != map) {
      for (Map.Entry<String, ?> e : map.entrySet()) {
        if (null != e.getValue()) {
          setProperty(e.getKey(), e.getValue().toString());
        }
      }
    }
    return this;
  }

  /** The settings of a classpath resource; empty when there is no such resource. */
  protected static Properties loadResource(String resourceName) throws ConfigurationException {
    Properties properties = new Properties();
    InputStream in = Configuration.class.getClassLoader().getResourceAsStream(resourceName);
    if (null != in) {
      try {
        try {
          properties.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new ConfigurationException("Cannot read the settings resource " + resourceName, e);
      }
    }
    return properties;
  }
}
