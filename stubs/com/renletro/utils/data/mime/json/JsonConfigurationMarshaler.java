// Stand-in for the maker's support library (com.renletro.utils): reads a JSON object into a Configuration.
package com.renletro.utils.data.mime.json;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;

import java.io.IOException;

/**
 * application/json for settings: unmarshals one JSON object into a Configuration with flattened,
 * dotted names ({"db": {"port": 3306}} gives db.port=3306); an empty body gives null. Marshals a
 * Configuration as an object of its properties.
 */
public class JsonConfigurationMarshaler extends DefaultJsonMarshaler {

  @Override
  public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
    return new Configuration().loadMap(readAsMap(reader));
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}
