// Stand-in for the maker's support library (com.renletro.utils): converts objects to and from a representation.
package com.renletro.utils.io;

import com.renletro.utils.data.mime.MIME;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Writes objects in one representation (a MIME type) and, where supported, reads them back.
 */
public interface Marshaler {

  void marshal(Object data, OutputStream out) throws IOException, MarshalerException;

  Object unmarshal(Reader in) throws IOException, MarshalerException;

  Object unmarshal(InputStream in) throws IOException, MarshalerException;

  Object unmarshal(InputStream in, String charset) throws IOException, MarshalerException;

  boolean isUnmarshalingSupported();

  MIME getOutputMIME();

  /** The Content-Type header value for the output, normally that of {@link #getOutputMIME()}. */
  String getContentType();

  void setContentType(String contentType);
}
