// Stand-in for the maker's support library (com.renletro.utils): writes properties as XML.
package com.renletro.utils.xml;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;

import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Writes properties as one element holding a child per property:
 * <pre>
 *   &lt;properties&gt;&lt;property name="host"&gt;localhost&lt;/property&gt;...&lt;/properties&gt;
 * </pre>
 * The data may be a bag, set or list of properties, a {@link HasProperties}, a Map or a single
 * Property. Properties with a null value are left out. Items that are not properties are written
 * by their own writer when they are {@link ToXML}, else as a property element holding their text.
 * Any other data is written as the element's text.
 */
public class PropertyBagWriter extends DefaultXMLWriter {
  public static final String DEFAULT_NAME = "properties";
  public static final String PROPERTY = "property";
  public static final String NAME = "name";

  private final String elementName;

  public PropertyBagWriter() {
    this(DEFAULT_NAME);
  }

  public PropertyBagWriter(String elementName) {
    this.elementName = elementName;
  }

  @Override
  public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
    serializer.startTag(elementName);
    Object items = (data instanceof HasProperties) ? ((HasProperties) data).getProperties() : data;
    if (items instanceof Property) {
      writeItem(items, serializer);
    } else if (items instanceof Iterable) {
      for (Object item : (Iterable<?>) items) {
        writeItem(item, serializer);
      }
    } else if (items instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) items).entrySet()) {
        writeItem(new Property<Object>(String.valueOf(e.getKey()), e.getValue()), serializer);
      }
    } else if (null != items) {
      serializer.text(items.toString());
    }
    serializer.endTag();
  }

  private void writeItem(Object item, XMLSerializer serializer) throws IOException, XMLStreamException {
    if (item instanceof Property) {
      Property<?> p = (Property<?>) item;
      String value = p.getStringValue();
      if (null != value) {
        serializer.startTag(PROPERTY);
        attribute(serializer, NAME, p.getName());
        serializer.text(value);
        serializer.endTag();
      }
    } else if (item instanceof ToXML) {
      ToXML xml = (ToXML) item;
      xml.createXMLWriter().write(item, serializer);
    } else if (null != item) {
      serializer.startTag(PROPERTY);
      serializer.text(item.toString());
      serializer.endTag();
    }
  }
}
