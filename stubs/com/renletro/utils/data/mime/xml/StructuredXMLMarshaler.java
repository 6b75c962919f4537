// Stand-in for the maker's support library (com.renletro.utils): writes tables as a generic XML document, through StAX.
package com.renletro.utils.data.mime.xml;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.BaseMarshaler;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * application/xml for tabular data: a Table (other data through Table.valueOf) as
 *
 * <pre>
 * &lt;table columns="2" rows="1"&gt;
 *   &lt;column index="0" name="user"/&gt;&lt;column index="1" name="realm"/&gt;
 *   &lt;row&gt;&lt;cell column="user"&gt;ann&lt;/cell&gt;&lt;cell column="realm"&gt;api&lt;/cell&gt;&lt;/row&gt;
 * &lt;/table&gt;
 * </pre>
 *
 * with xsi:noNamespaceSchemaLocation when an XSD location is set (option "structured.xml.xsd").
 * Unnamed columns are referred to by index; null cells are left out. No XML declaration is
 * written, so a stylesheet instruction may precede the document. Write only.
 */
public class StructuredXMLMarshaler extends BaseMarshaler {

  public static final String OPTION_XSD = "structured.xml.xsd";

  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  private final String xsdLocation;

  public StructuredXMLMarshaler() {
    this((String) null);
  }

  /** Options read: "structured.xml.xsd". */
  public StructuredXMLMarshaler(PropertyBag config) {
    super(MIME.APPLICATION_XML);
    String xsd = null;
    if (null != config) {
      for (Property<?> property : config) {
        if (OPTION_XSD.equals(property.getName())) {
          xsd = property.getStringValue();
        }
      }
    }
    this.xsdLocation = xsd;
  }

  public StructuredXMLMarshaler(String xsdLocation) {
    super(MIME.APPLICATION_XML);
    this.xsdLocation = xsdLocation;
  }

  @Override
  public void marshal(Object data, Writer writer) throws IOException, MarshalerException {
    Table table = Table.valueOf(data);
    try {
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
      xml.writeStartElement("table");
      if (null != xsdLocation) {
        xml.writeNamespace("xsi", XSI);
        xml.writeAttribute("xsi", XSI, "noNamespaceSchemaLocation", xsdLocation);
      }
      xml.writeAttribute("columns", String.valueOf(table.getColumnCount()));
      xml.writeAttribute("rows", String.valueOf(table.getRowCount()));
      for (Table.Column column : table.getColumns()) {
        xml.writeEmptyElement("column");
        xml.writeAttribute("index", String.valueOf(column.getColumnIndex()));
        if (null != column.getName()) {
          xml.writeAttribute("name", column.getName());
        }
      }
      for (Table.Row row : table) {
        xml.writeStartElement("row");
        for (int i = 0; i < row.getCellCount(); i++) {
          String text = row.getCell(i).getStringData();
          if (null != text) {
            xml.writeStartElement("cell");
            xml.writeAttribute("column", table.getColumn(i).toString());
            xml.writeCharacters(text);
            xml.writeEndElement();
          }
        }
        xml.writeEndElement();
      }
      xml.writeEndElement();
      xml.flush();
    } catch (XMLStreamException e) {
      throw new MarshalerException("Cannot write the table as XML: " + e.getMessage(), e);
    }
    writer.flush();
  }
}
