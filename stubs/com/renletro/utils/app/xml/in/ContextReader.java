// Stand-in for the maker's support library (com.renletro.utils): reads a context's configuration from XML.
package com.renletro.utils.app.xml.in;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.PropertyBagReader;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;

import java.io.IOException;

/**
 * Reads what {@link com.renletro.utils.app.xml.out.ContextWriter} writes back into the context's
 * Configuration; null when the input holds no element.
 */
public class ContextReader extends DefaultXMLReader<Configuration> {

  @Override
  public Configuration parse(XMLParser parser) throws XMLParserException, IOException {
    PropertyBag properties = new PropertyBagReader().parse(parser);
    return (null == properties) ? null : new Configuration(properties);
  }
}
