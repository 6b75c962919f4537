package com.renletro.jetty;

import com.renletro.utils.http.Code;

/**
 * Exception to capture an InvalidRequest that could not be fulfilled.
 * 
 */
public class ClientError extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final Code satus; 

  public ClientError(String reason) {
    this(Code.CLIENT_ERROR_BAD_REQUEST, reason); 
  }

  public ClientError(Code status, String reason) {
    // Suppression and stack trace writing are both disabled, so this exception carries no stack
    // trace and ignores added suppressed exceptions.
    super(reason, null, /* capable of suppression */ false, 
        /* writableStackTrace */ false); 
    this.satus = status; 
  }

  public ClientError(Code status) {
    this(status, status.name()); 
  }

  public Code getSatus() {
    return satus;
  }
}
