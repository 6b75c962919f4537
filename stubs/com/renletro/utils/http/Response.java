// Stand-in for the maker's support library (com.renletro.utils.http): the envelope of a REST response.
package com.renletro.utils.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.xml.LinkWriter;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

/**
 * A response envelope: a status code, a data payload, the source (the request path) and links. The
 * code travels in the body, so a client that cannot see the HTTP status (JSONP) can still read it.
 * <p>
 * JSON: {"code": 200, "status": "SUCCESS_OK", "source": ..., "data": ..., "links": [...]}.
 * XML: &lt;response code="200" status="SUCCESS_OK" source="..."&gt;&lt;link .../&gt;...data...&lt;/response&gt;,
 * where the data is written by its own writer when it is ToXML, else as a property list or text
 * inside a &lt;data&gt; element.
 */
public class Response implements ToJSON, ToXML {

  private Code code;
  private Object data;
  private String source;
  private final List<Link> links = new ArrayList<Link>();

  public Response() {
  }

  public Response(Code code) {
    this.code = code;
  }

  public Response(Code code, Object data) {
    this.code = code;
    this.data = data;
  }

  public String source() {
    return source;
  }

  public Response source(String path) {
    this.source = path;
    return this;
  }

  public Object data() {
    return data;
  }

  public Response data(Object data) {
    this.data = data;
    return this;
  }

  /** The data as a table (see Table.valueOf). */
  public Table dataAsTable() {
    return Table.valueOf(data);
  }

  public Response addLink(Link link) {
    if (null != link) {
      links.add(link);
    }
    return this;
  }

  /** The title of an error, null for other responses. */
  protected String title() {
    return null;
  }

  @Override
  public Marshaler createMarshaller() {
    return new JsonForm();
  }

  @Override
  public String xmlName() {
    return "response";
  }

  /** No reader turns this XML back into a Response, so none is named. */
  @Override
  public Class<? extends XMLReader<?>> xmlReaderClass() {
    return null;
  }

  @Override
  public XMLWriter createXMLWriter() {
    return new XmlForm();
  }

  @Override
  public String toString() {
    return xmlName() + "[" + code + (null == title() ? "" : " " + title()) + ", source=" + source + "]";
  }

  /** Writes responses, alone or in arrays and collections, as JSON. */
  public static class JsonForm extends DefaultJsonMarshaler {

    @Override
    public void marshal(Object data, JsonWriter writer) throws IOException, MarshalerException {
      if (!(data instanceof Response)) {
        writer.writeValue(data);
        return;
      }
      Response r = (Response) data;
      writer.writeStartObject();
      if (null != r.code) {
        writer.writeField("code", r.code.value());
        writer.writeField("status", r.code.name());
      }
      writer.writeField("title", r.title());
      writer.writeField("source", r.source);
      writer.writeField("data", r.data);
      if (!r.links.isEmpty()) {
        writer.writeField("links", r.links);
      }
      writer.writeEndObject();
    }
  }

  /** Writes a response as XML. */
  public static class XmlForm extends DefaultXMLWriter {

    @Override
    public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
      Response r = (Response) data;
      serializer.startTag(r.xmlName());
      if (null != r.code) {
        attribute(serializer, "code", String.valueOf(r.code.value()));
        attribute(serializer, "status", r.code.name());
      }
      attribute(serializer, "title", r.title());
      attribute(serializer, "source", r.source);
      LinkWriter links = new LinkWriter();
      for (Link link : r.links) {
        links.write(link, serializer);
      }
      if (r.data instanceof ToXML) {
        ((ToXML) r.data).createXMLWriter().write(r.data, serializer);
      } else if (null != r.data) {
        new PropertyBagWriter("data").write(r.data, serializer);
      }
      serializer.endTag();
    }
  }
}
