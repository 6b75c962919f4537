// Stand-in for the maker's support library (com.renletro.utils): an application part with a configuration and an XML form.
package com.renletro.utils.app;

import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLWriter;

import java.io.Serializable;

/**
 * A configured part of an application that can be written to XML and read back.
 */
public interface Context extends Serializable {

  Configuration getConfiguration();

  XMLWriter createXMLWriter();

  String xmlName();

  Class<? extends XMLReader<?>> xmlReaderClass();

  Class<? extends XMLWriter> xmlWriterClass();
}
