// Stand-in for the maker's support library (com.renletro.error): the library's unchecked exception.
package com.renletro.error;

/**
 * An unchecked failure.
 */
public class RenletroRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RenletroRuntimeException(String message) {
    super(message);
  }

  public RenletroRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public RenletroRuntimeException(Throwable cause) {
    super(cause);
  }
}
