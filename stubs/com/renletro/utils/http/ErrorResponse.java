// Stand-in for the maker's support library (com.renletro.utils.http): the envelope of an error response.
package com.renletro.utils.http;

/**
 * An error response: a code and a title taken from the message or the exception. An exception
 * without a code is a 500. The title is also the data, so forms that only write the data keep it.
 */
public class ErrorResponse extends Response {

  private final String title;
  private final String error;

  public ErrorResponse(Throwable error, Code code) {
    super(code);
    this.title = titleOf(error);
    this.error = null == error ? null : error.getClass().getName();
    data(title);
  }

  public ErrorResponse(Exception error) {
    this(error, Code.SERVER_ERROR_INTERNAL);
  }

  public ErrorResponse(String message, Code code) {
    super(code);
    this.title = null != message ? message : null == code ? "" : code.reasonPhrase();
    this.error = null;
    data(title);
  }

  private static String titleOf(Throwable error) {
    if (null == error) {
      return Code.SERVER_ERROR_INTERNAL.reasonPhrase();
    }
    String message = error.getMessage();
    return null != message && 0 != message.length() ? message : error.getClass().getSimpleName();
  }

  /** The error's message, never null. */
  public String getTitle() {
    return title;
  }

  @Override
  protected String title() {
    return title;
  }

  @Override
  public String xmlName() {
    return "error";
  }

  @Override
  public String toString() {
    return super.toString() + (null == error ? "" : " (" + error + ")");
  }
}
