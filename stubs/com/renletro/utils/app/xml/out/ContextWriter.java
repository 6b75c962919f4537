// Stand-in for the maker's support library (com.renletro.utils): writes a context's configuration as XML.
package com.renletro.utils.app.xml.out;

import com.renletro.utils.app.Context;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a {@link Context} as an element named by its {@link Context#xmlName()}, holding its
 * configuration properties in the form {@link PropertyBagWriter} uses.
 */
public class ContextWriter extends DefaultXMLWriter {

  @Override
  public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
    Context context = (Context) data;
    new PropertyBagWriter(context.xmlName()).write(context.getConfiguration(), serializer);
  }
}
