// Stand-in for the maker's support library (com.renletro.utils): reads objects from XML.
package com.renletro.utils.xml;

import java.io.IOException;

/**
 * Reads an object from the XML element at (or after) the parser's position, as the matching
 * {@link XMLWriter} wrote it.
 */
public interface XMLReader<T> {

  T parse(XMLParser parser) throws XMLParserException, IOException;
}
