// Stand-in for the maker's support library (com.renletro.utils): writes objects as XML.
package com.renletro.utils.xml;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes an object as an XML element.
 */
public interface XMLWriter {

  /** Appends the XML to the builder and returns it. */
  StringBuilder write(Object data, StringBuilder out);

  void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException;
}
