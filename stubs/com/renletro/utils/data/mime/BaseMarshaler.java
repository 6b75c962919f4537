// Stand-in for the maker's support library (com.renletro.utils): common plumbing of the character-based marshalers.
package com.renletro.utils.data.mime;

import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * A marshaler of character data: the byte-stream methods wrap the stream in a Writer or Reader of
 * the charset (UTF-8 by default) and hand on to marshal(Object, Writer) and unmarshal(Reader).
 * Streams are flushed, never closed.
 */
public abstract class BaseMarshaler implements Marshaler {

  public static final String DEFAULT_CHARSET = "UTF-8";

  private final MIME mime;
  private String contentType;

  protected BaseMarshaler(MIME mime) {
    this.mime = mime;
  }

  public abstract void marshal(Object data, Writer writer) throws IOException, MarshalerException;

  public void marshal(Object data, OutputStream out) throws IOException, MarshalerException {
    marshal(data, out, DEFAULT_CHARSET);
  }

  public void marshal(Object data, OutputStream out, String charset) throws IOException, MarshalerException {
    Writer writer = new OutputStreamWriter(out, null == charset ? DEFAULT_CHARSET : charset);
    marshal(data, writer);
    writer.flush();
  }

  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    throw new MarshalerException(getClass().getName() + " does not unmarshal " + getOutputMIME());
  }

  public Object unmarshal(InputStream in) throws IOException, MarshalerException {
    return unmarshal(in, DEFAULT_CHARSET);
  }

  public Object unmarshal(InputStream in, String charset) throws IOException, MarshalerException {
    return unmarshal(new InputStreamReader(in, null == charset ? DEFAULT_CHARSET : charset));
  }

  public boolean isUnmarshalingSupported() {
    return false;
  }

  public MIME getOutputMIME() {
    return mime;
  }

  /** The content type set explicitly, otherwise the output MIME's. */
  public String getContentType() {
    return null != contentType ? contentType : mime.toContentType();
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
}
