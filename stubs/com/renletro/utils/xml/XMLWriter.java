// Stand-in for the maker's support library (com.renletro.utils): writes objects as XML.
package com.renletro.utils.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

/**
 * Writes an object as an XML element.
 */
public interface XMLWriter {

  /** Appends the XML to the builder and returns it. */
  StringBuilder write(Object data, StringBuilder out);

  void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException;

  /** Writes UTF-8 XML to the stream, which is flushed, not closed. */
  void write(Object data, OutputStream out) throws IOException;

  /** Writes XML to the writer, which is flushed, not closed. */
  void write(Object data, Writer out) throws IOException;
}
