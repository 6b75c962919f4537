// Stand-in for the maker's support library (com.renletro.utils): a marshaler working on JSON token streams.
package com.renletro.utils.json;

import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;

/**
 * A Marshaler of JSON, whose stream methods hand on to these two token-level methods.
 */
public interface JsonMarshaler extends Marshaler {

  void marshal(Object data, JsonWriter writer) throws IOException, MarshalerException;

  Object unmarshal(JsonReader reader) throws IOException, MarshalerException;
}
