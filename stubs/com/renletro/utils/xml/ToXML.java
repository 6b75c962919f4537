// Stand-in for the maker's support library (com.renletro.utils): an object with an XML representation.
package com.renletro.utils.xml;

/**
 * An object that can be written as XML and read back by the reader class it names.
 */
public interface ToXML {

  /** The name of the object's XML element. */
  String xmlName();

  /** The class that reads the object back from XML. */
  Class<? extends XMLReader<?>> xmlReaderClass();

  /**
   * The writer for this object. By default a {@link PropertyBagWriter} named {@link #xmlName()},
   * which writes the object's properties when it has any, else its text.
   */
  default XMLWriter createXMLWriter() {
    return new PropertyBagWriter(xmlName());
  }
}
