// Stand-in for the maker's support library (com.renletro.utils): base class for XML readers.
package com.renletro.utils.xml;

import java.io.IOException;

/**
 * Base of the XML readers; implementations must keep a public no-argument constructor, since
 * readers are created by class name.
 */
public abstract class DefaultXMLReader<T> implements XMLReader<T> {

  @Override
  public abstract T parse(XMLParser parser) throws XMLParserException, IOException;
}
