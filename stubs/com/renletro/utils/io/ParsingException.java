// Stand-in for the maker's support library (com.renletro.utils): input that cannot be parsed.
package com.renletro.utils.io;

public class ParsingException extends MarshalerException {
  private static final long serialVersionUID = 1L;

  public ParsingException(String message) {
    super(message);
  }
}
