// Stand-in for the maker's support library (com.renletro.utils): failure to marshal or unmarshal.
package com.renletro.utils.io;

import java.io.IOException;

public class MarshalerException extends IOException {
  private static final long serialVersionUID = 1L;

  public MarshalerException(String message) {
    super(message);
  }

  public MarshalerException(String message, Throwable cause) {
    super(message, cause);
  }
}
