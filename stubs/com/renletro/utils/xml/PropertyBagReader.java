// Stand-in for the maker's support library (com.renletro.utils): reads properties written by PropertyBagWriter.
package com.renletro.utils.xml;

import com.renletro.utils.PropertyBag;

import java.io.IOException;

/**
 * Reads the element at (or after) the parser's position as a bag: each child with a name
 * attribute gives a property holding the child's text; other children are skipped.
 */
public class PropertyBagReader extends DefaultXMLReader<PropertyBag> {

  /** The properties read, or null when the input holds no element. */
  @Override
  public PropertyBag parse(XMLParser parser) throws XMLParserException, IOException {
    if (!parser.toStartTag()) {
      return null;
    }
    PropertyBag bag = new PropertyBag();
    while (parser.nextChild()) {
      String name = parser.getAttribute(PropertyBagWriter.NAME);
      if (null == name) {
        parser.skipElement();
      } else {
        bag.setProperty(name, parser.readText());
      }
    }
    return bag;
  }
}
