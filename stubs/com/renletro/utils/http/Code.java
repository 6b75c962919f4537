// Stand-in for the maker's support library (com.renletro.utils.http): HTTP status codes.
package com.renletro.utils.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP status codes the services send and read, each with its number and standard reason
 * phrase. Statuses without a constant of their own map to the catch-all of their class.
 */
public enum Code {

  SUCCESS_OK(200, "OK"),
  SUCCESS_CREATED(201, "Created"),
  SUCCESS_ACCEPTED(202, "Accepted"),
  SUCCESS_NO_CONTENT(204, "No Content"),
  REDIRECTION_FOUND_USE_OLD(302, "Found"),
  REDIRECTION_FOUND_USE_ALT(303, "See Other"),
  SUCCESS_NOT_MODIFIED_SINCE(304, "Not Modified"),
  CLIENT_ERROR_BAD_REQUEST(400, "Bad Request"),
  CLIENT_ERROR_UNAUTHORIZED(401, "Unauthorized"),
  CLIENT_ERROR_FORBIDDEN(403, "Forbidden"),
  CLIENT_ERROR_NOT_FOUND(404, "Not Found"),
  CLIENT_ERROR_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
  CLIENT_ERROR_ACCEPT_NOT_SUPPORTED(406, "Not Acceptable"),
  CLIENT_ERROR_RETRY_WITH(449, "Retry With"),
  SERVER_ERROR_INTERNAL(500, "Internal Server Error"),

  /** Catch-alls for statuses of each class that have no constant here. */
  INFORMATIONAL_OTHER(199, "Informational"),
  SUCCESS_OTHER(299, "Success"),
  REDIRECTION_OTHER(399, "Redirection"),
  CLIENT_ERROR_OTHER(499, "Client Error"),
  SERVER_ERROR_OTHER(599, "Server Error");

  private static final Map<Integer, Code> BY_VALUE = new HashMap<Integer, Code>();

  static {
    for (Code c : values()) {
      BY_VALUE.put(c.value, c);
    }
  }

  private final int value;
  private final String reason;

  Code(int value, String reason) {
    this.value = value;
    this.reason = reason;
  }

  /** The numeric status. */
  public int value() {
    return value;
  }

  /** The standard reason phrase, e.g. "Not Found". */
  public String reasonPhrase() {
    return reason;
  }

  /** 2xx. */
  public boolean isSuccess() {
    return 200 <= value && value < 300;
  }

  /** 3xx other than 304 Not Modified, which carries no new location. */
  public boolean isRedirect() {
    return 300 <= value && value < 400 && 304 != value;
  }

  /** 4xx and 5xx. */
  public boolean isFailure() {
    return 400 <= value;
  }

  /** The constant for a numeric status; never null. */
  public static Code valueOf(int status) {
    Code c = BY_VALUE.get(status);
    if (null != c) {
      return c;
    }
    if (status < 200) {
      return INFORMATIONAL_OTHER;
    } else if (status < 300) {
      return SUCCESS_OTHER;
    } else if (status < 400) {
      return REDIRECTION_OTHER;
    } else if (status < 500) {
      return CLIENT_ERROR_OTHER;
    }
    return SERVER_ERROR_OTHER;
  }

  /** For example "404 Not Found (CLIENT_ERROR_NOT_FOUND)". */
  @Override
  public String toString() {
    return value + " " + reason + " (" + name() + ")";
  }
}
