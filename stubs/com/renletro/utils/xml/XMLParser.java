// Stand-in for the maker's support library (com.renletro.utils): pull parsing of XML input.
package com.renletro.utils.xml;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Walks the elements of an XML document through a {@link XMLStreamReader}. External entities and
 * DTDs are not processed.
 */
public class XMLParser {
  private static final XMLInputFactory FACTORY = createFactory();

  private final XMLStreamReader reader;

  public XMLParser(Reader in) throws XMLParserException {
    try {
      this.reader = FACTORY.createXMLStreamReader(in);
    } catch (XMLStreamException e) {
      throw new XMLParserException("Cannot read XML: " + e.getMessage(), e);
    }
  }

  private static XMLInputFactory createFactory() {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory;
  }

  /**
   * Moves to the next start tag unless already on one, skipping text, comments and end tags.
   *
   * @return false at the end of the document.
   */
  public boolean toStartTag() throws XMLParserException {
    try {
      while (!reader.isStartElement()) {
        if (!reader.hasNext()) {
          return false;
        }
        reader.next();
      }
      return true;
    } catch (XMLStreamException e) {
      throw new XMLParserException("Invalid XML: " + e.getMessage(), e);
    }
  }

  /**
   * Moves to the next child start tag of the current element, or to the current element's end tag.
   *
   * @return true on a child start tag, false on the end tag.
   */
  public boolean nextChild() throws XMLParserException {
    try {
      while (reader.hasNext()) {
        int event = reader.next();
        if (XMLStreamConstants.START_ELEMENT == event) {
          return true;
        }
        if (XMLStreamConstants.END_ELEMENT == event) {
          return false;
        }
      }
      return false;
    } catch (XMLStreamException e) {
      throw new XMLParserException("Invalid XML: " + e.getMessage(), e);
    }
  }

  /** The local name of the current start or end tag. */
  public String getName() {
    return reader.getLocalName();
  }

  /** The named attribute of the current start tag, or null. */
  public String getAttribute(String name) {
    return reader.getAttributeValue(null, name);
  }

  /** Reads the text of the current element, which must have no child elements, up to its end tag. */
  public String readText() throws XMLParserException {
    try {
      return reader.getElementText();
    } catch (XMLStreamException e) {
      throw new XMLParserException("Invalid XML text in <" + getName() + ">: " + e.getMessage(), e);
    }
  }

  /** Skips the current element, with all its content, up to its end tag. */
  public void skipElement() throws XMLParserException {
    try {
      int depth = 1;
      while (0 < depth && reader.hasNext()) {
        int event = reader.next();
        if (XMLStreamConstants.START_ELEMENT == event) {
          depth++;
        } else if (XMLStreamConstants.END_ELEMENT == event) {
          depth--;
        }
      }
    } catch (XMLStreamException e) {
      throw new XMLParserException("Invalid XML: " + e.getMessage(), e);
    }
  }
}
