// Stand-in for the maker's support library (com.renletro.utils): XML that cannot be read.
package com.renletro.utils.xml;

public class XMLParserException extends Exception {
  private static final long serialVersionUID = 1L;

  public XMLParserException(String message, Throwable cause) {
    super(message, cause);
  }
}
