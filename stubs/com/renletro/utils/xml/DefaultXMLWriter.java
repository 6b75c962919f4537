// Stand-in for the maker's support library (com.renletro.utils): base class for XML writers.
package com.renletro.utils.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

/**
 * Base of the XML writers: subclasses write to an {@link XMLSerializer}, and the other targets
 * are served by creating a serializer over them, delegating and flushing.
 */
public abstract class DefaultXMLWriter implements XMLWriter {

  /** When true, subclasses flush the serializer after writing. */
  protected boolean autoFlush;

  @Override
  public abstract void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException;

  /**
   * @throws IllegalStateException if the XML cannot be written, which a StringBuilder target only
   *         allows for a broken writer.
   */
  @Override
  public StringBuilder write(Object data, StringBuilder out) {
    StringWriter text = new StringWriter();
    try {
      write(data, text);
    } catch (IOException e) {
      throw new IllegalStateException("Failed to write XML: " + e.getMessage(), e);
    }
    return out.append(text.getBuffer());
  }

  /** Writes UTF-8 XML to the stream, which is flushed, not closed. */
  public void write(Object data, OutputStream out) throws IOException {
    write(data, new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /** Writes XML to the writer, which is flushed, not closed. */
  public void write(Object data, Writer out) throws IOException {
    try {
      XMLSerializer serializer = new XMLSerializer(out);
      write(data, serializer);
      serializer.flush();
      out.flush();
    } catch (XMLStreamException e) {
      throw new IOException("Failed to write XML: " + e.getMessage(), e);
    }
  }

  /** Writes the attribute unless the value is null. */
  protected void attribute(XMLSerializer serializer, String name, String value) throws XMLStreamException {
    if (null != value) {
      serializer.attribute(name, value);
    }
  }
}
