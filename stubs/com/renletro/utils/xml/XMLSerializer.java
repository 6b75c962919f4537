// Stand-in for the maker's support library (com.renletro.utils): streaming XML output.
package com.renletro.utils.xml;

import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes XML elements, attributes and text through a {@link XMLStreamWriter}. No XML
 * declaration is written.
 */
public class XMLSerializer {
  private static final XMLOutputFactory FACTORY = XMLOutputFactory.newInstance();

  private final XMLStreamWriter writer;

  public XMLSerializer(Writer out) throws XMLStreamException {
    this(FACTORY.createXMLStreamWriter(out));
  }

  public XMLSerializer(XMLStreamWriter writer) {
    this.writer = writer;
  }

  /** Opens an element; attributes may follow until content is written. */
  public void startTag(String name) throws XMLStreamException {
    writer.writeStartElement(name);
  }

  public void attribute(String name, String value) throws XMLStreamException {
    writer.writeAttribute(name, value);
  }

  /** Writes escaped text content. */
  public void text(String text) throws XMLStreamException {
    writer.writeCharacters(text);
  }

  /** Closes the most recently opened element. */
  public void endTag() throws XMLStreamException {
    writer.writeEndElement();
  }

  public void flush() throws XMLStreamException {
    writer.flush();
  }
}
