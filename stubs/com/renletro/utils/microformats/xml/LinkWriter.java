// Stand-in for the maker's support library (com.renletro.utils): writes a link as XML.
package com.renletro.utils.microformats.xml;

import com.renletro.utils.microformats.Link;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes a {@link Link} as {@code <link name="" href="" rel="" title=""/>}, leaving out unset
 * attributes.
 */
public class LinkWriter extends DefaultXMLWriter {
  public static final String XML_NAME = "link";

  @Override
  public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
    Link link = (Link) data;
    serializer.startTag(XML_NAME);
    attribute(serializer, "name", link.getName());
    attribute(serializer, "href", link.getHref());
    attribute(serializer, "rel", link.getRel());
    attribute(serializer, "title", link.getTitle());
    serializer.endTag();
  }
}
