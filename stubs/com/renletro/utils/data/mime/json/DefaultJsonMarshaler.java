// Stand-in for the maker's support library (com.renletro.utils): the general JSON marshaler, over jackson-core.
package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.mime.BaseMarshaler;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * application/json. Marshals any object as JsonWriter.writeValue does (maps, collections, arrays,
 * beans, ToJSON...). Subclasses that read JSON override unmarshal(JsonReader) and
 * isUnmarshalingSupported(); readAsMap reads one object into a flat map.
 */
public class DefaultJsonMarshaler extends BaseMarshaler implements JsonMarshaler {

  public DefaultJsonMarshaler() {
    super(MIME.APPLICATION_JSON);
  }

  public void marshal(Object data, JsonWriter writer) throws IOException, MarshalerException {
    writer.writeValue(data);
  }

  public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
    throw new MarshalerException(getClass().getName() + " does not unmarshal JSON");
  }

  @Override
  public void marshal(Object data, Writer writer) throws IOException, MarshalerException {
    JsonWriter json = new JsonWriter(writer);
    marshal(data, json);
    json.flush();
  }

  /** A body that holds no JSON at all gives null; otherwise unmarshal(JsonReader) at its first token. */
  @Override
  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    JsonReader json = new JsonReader(reader);
    try {
      return null == json.nextToken() ? null : unmarshal(json);
    } finally {
      json.close();
    }
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return false;
  }

  /**
   * Reads one JSON object, from the current START_OBJECT up to its end, into a mutable map of text
   * values. Nested objects give dotted keys ({"user": {"id": 3}} gives "user.id" = "3"), array
   * elements indexed ones ("tags.0"); numbers and booleans are their JSON text; nulls are left out.
   */
  protected Map<String, String> readAsMap(JsonReader reader) throws IOException, MarshalerException {
    Map<String, String> map = new LinkedHashMap<String, String>();
    JsonReader.JsonToken token = reader.getCurrentToken();
    if (JsonReader.JsonToken.START_OBJECT != token) {
      throw new MarshalerException("Expected a JSON object but found " + token);
    }
    readObject(reader, "", map);
    return map;
  }

  private static void readObject(JsonReader reader, String prefix, Map<String, String> map) throws IOException {
    JsonReader.JsonToken token;
    while (JsonReader.JsonToken.END_OBJECT != (token = next(reader))) {
      if (JsonReader.JsonToken.FIELD_NAME != token) {
        throw new MarshalerException("Expected a JSON field name but found " + token);
      }
      String key = prefix + reader.getCurrentName();
      readValue(reader, next(reader), key, map);
    }
  }

  private static void readValue(JsonReader reader, JsonReader.JsonToken token, String key, Map<String, String> map)
      throws IOException {
    if (JsonReader.JsonToken.START_OBJECT == token) {
      readObject(reader, key + ".", map);
    } else if (JsonReader.JsonToken.START_ARRAY == token) {
      int index = 0;
      while (JsonReader.JsonToken.END_ARRAY != (token = next(reader))) {
        readValue(reader, token, key + "." + index++, map);
      }
    } else if (JsonReader.JsonToken.VALUE_NULL != token) {
      map.put(key, reader.getText());
    }
  }

  private static JsonReader.JsonToken next(JsonReader reader) throws IOException {
    JsonReader.JsonToken token = reader.nextToken();
    if (null == token) {
      throw new MarshalerException("Unexpected end of JSON input");
    }
    return token;
  }
}
