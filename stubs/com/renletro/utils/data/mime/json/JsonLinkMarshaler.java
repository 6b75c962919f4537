// Stand-in for the maker's support library (com.renletro.utils): reads and writes links as JSON.
package com.renletro.utils.data.mime.json;

import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.microformats.Link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * application/json for links: a JSON object {"href": ..., "rel": ..., "name": ..., "title": ...}
 * unmarshals into a Link, an array of them into a List of Links; an empty body gives null. Links
 * are marshaled as objects of their properties.
 */
public class JsonLinkMarshaler extends DefaultJsonMarshaler {

  @Override
  public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
    JsonReader.JsonToken token = reader.getCurrentToken();
    if (JsonReader.JsonToken.START_ARRAY != token) {
      return toLink(readAsMap(reader));
    }
    List<Link> links = new ArrayList<Link>();
    while (JsonReader.JsonToken.END_ARRAY != (token = reader.nextToken())) {
      if (JsonReader.JsonToken.START_OBJECT != token) {
        throw new MarshalerException("Expected a JSON link object but found " + token);
      }
      links.add(toLink(readAsMap(reader)));
    }
    return links;
  }

  private static Link toLink(Map<String, String> fields) {
    Link link = new Link();
    if (fields.containsKey("href")) {
      link.href(fields.get("href"));
    }
    if (fields.containsKey("rel")) {
      link.rel(fields.get("rel"));
    }
    if (fields.containsKey("name")) {
      link.name(fields.get("name"));
    }
    if (fields.containsKey("title")) {
      link.title(fields.get("title"));
    }
    return link;
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}
