// Stand-in for the maker's support library (com.renletro.utils): invalid or missing configuration.
package com.renletro.utils.app;

public class ConfigurationException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message) {
    super(message);
  }

  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
