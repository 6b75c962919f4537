// Stand-in for the maker's support library (com.renletro.utils): no representation can be made in the media type asked for.
package com.renletro.utils.data.mime;

import com.renletro.utils.io.MarshalerException;

/**
 * Raised when no marshaler can produce the requested media type; the message names the type.
 */
public class UnsupportedMimeTypeException extends MarshalerException {

  private static final long serialVersionUID = 1L;

  public UnsupportedMimeTypeException(String mimeType) {
    super("Unsupported MIME type: " + mimeType);
  }
}
