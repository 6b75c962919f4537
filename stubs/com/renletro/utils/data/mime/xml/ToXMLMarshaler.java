// Stand-in for the maker's support library (com.renletro.utils): writes ToXML objects as XML and reads them back with their XMLReader.
package com.renletro.utils.data.mime.xml;

import com.renletro.utils.data.mime.BaseMarshaler;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * application/xml for ToXML data: an object is written by its own XMLWriter (createXMLWriter()),
 * an array or collection of them inside a &lt;list&gt; element. No XML declaration is written, so
 * a stylesheet instruction may precede the document. Reading needs a delegate XMLReader: the one
 * set, or the one named by the ToXML given to the constructor.
 */
public class ToXMLMarshaler extends BaseMarshaler {

  public static final String LIST_ELEMENT = "list";

  private XMLReader<?> delegate;

  public ToXMLMarshaler() {
    super(MIME.APPLICATION_XML);
  }

  /** A marshaler that reads with the data's own reader class, when that can be made. */
  public ToXMLMarshaler(ToXML data) {
    this();
    if (null != data && null != data.xmlReaderClass()) {
      try {
        this.delegate = data.xmlReaderClass().getConstructor().newInstance();
      } catch (ReflectiveOperationException | RuntimeException e) {
        this.delegate = null;
      }
    }
  }

  public ToXMLMarshaler setDelegateReader(XMLReader<?> reader) {
    this.delegate = reader;
    return this;
  }

  @Override
  public void marshal(Object data, Writer writer) throws IOException, MarshalerException {
    try {
      XMLSerializer serializer = new XMLSerializer(writer);
      if (data instanceof ToXML) {
        write((ToXML) data, serializer);
      } else if (data instanceof Collection || (null != data && data.getClass().isArray())) {
        serializer.startTag(LIST_ELEMENT);
        for (Object element : elements(data)) {
          if (!(element instanceof ToXML)) {
            throw new MarshalerException("Cannot write " + describe(element) + " as XML: it is not ToXML");
          }
          write((ToXML) element, serializer);
        }
        serializer.endTag();
      } else {
        throw new MarshalerException("Cannot write " + describe(data) + " as XML: it is not ToXML");
      }
      serializer.flush();
    } catch (XMLStreamException e) {
      throw new MarshalerException("Cannot write XML: " + e.getMessage(), e);
    }
    writer.flush();
  }

  private static void write(ToXML data, XMLSerializer serializer) throws IOException, XMLStreamException {
    data.createXMLWriter().write(data, serializer);
  }

  private static List<Object> elements(Object data) {
    List<Object> list = new ArrayList<Object>();
    if (data instanceof Collection) {
      list.addAll((Collection<?>) data);
    } else {
      for (int i = 0; i < Array.getLength(data); i++) {
        list.add(Array.get(data, i));
      }
    }
    return list;
  }

  private static String describe(Object data) {
    return null == data ? "null" : data.getClass().getName();
  }

  @Override
  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    if (null == delegate) {
      throw new MarshalerException("No XML reader is set to unmarshal with");
    }
    try {
      return delegate.parse(new XMLParser(reader));
    } catch (XMLParserException e) {
      throw new MarshalerException("Cannot read XML: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return null != delegate;
  }
}
