// Stand-in for the maker's support library (com.renletro.utils): a pull reader of JSON tokens, over a jackson-core parser.
package com.renletro.utils.json;

import com.renletro.utils.io.MarshalerException;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;

/**
 * Reads JSON text token by token, with the semantics of Jackson's JsonParser: the current token is
 * null before the first nextToken() and after the end of input. Malformed input, and reading on
 * past the end of input, throw MarshalerException. Closing does not close the source.
 */
public class JsonReader implements Closeable {

  /** The kinds of token. */
  public enum JsonToken {
    START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, FIELD_NAME, VALUE_STRING, VALUE_NUMBER_INT,
    VALUE_NUMBER_FLOAT, VALUE_TRUE, VALUE_FALSE, VALUE_NULL
  }

  static final JsonFactory FACTORY = JsonFactory.builder().disable(StreamReadFeature.AUTO_CLOSE_SOURCE).build();

  private final JsonParser parser;
  private boolean ended;

  public JsonReader(Reader reader) throws IOException {
    this.parser = FACTORY.createParser(reader);
  }

  public JsonToken getCurrentToken() {
    return convert(parser.currentToken());
  }

  /** Moves to the next token and returns it; null at the end of input. */
  public JsonToken nextToken() throws IOException {
    if (ended) {
      throw new MarshalerException("Read past the end of the JSON input");
    }
    try {
      JsonToken next = convert(parser.nextToken());
      ended = null == next;
      return next;
    } catch (JsonProcessingException e) {
      throw new MarshalerException("Malformed JSON: " + e.getOriginalMessage(), e);
    }
  }

  /** The field name of the current FIELD_NAME token, or of the value that follows it. */
  public String getCurrentName() throws IOException {
    return parser.currentName();
  }

  /** The current token as text, e.g. a string value, a number as written, or a field name. */
  public String getText() throws IOException {
    return parser.getText();
  }

  public double getDoubleValue() throws IOException {
    try {
      return parser.getDoubleValue();
    } catch (JsonProcessingException e) {
      throw new MarshalerException("Not a JSON number: " + e.getOriginalMessage(), e);
    }
  }

  @Override
  public void close() throws IOException {
    parser.close();
  }

  private static JsonToken convert(com.fasterxml.jackson.core.JsonToken token) {
    if (null == token) {
      return null;
    }
    switch (token) {
      case START_OBJECT:
        return JsonToken.START_OBJECT;
      case END_OBJECT:
        return JsonToken.END_OBJECT;
      case START_ARRAY:
        return JsonToken.START_ARRAY;
      case END_ARRAY:
        return JsonToken.END_ARRAY;
      case FIELD_NAME:
        return JsonToken.FIELD_NAME;
      case VALUE_STRING:
        return JsonToken.VALUE_STRING;
      case VALUE_NUMBER_INT:
        return JsonToken.VALUE_NUMBER_INT;
      case VALUE_NUMBER_FLOAT:
        return JsonToken.VALUE_NUMBER_FLOAT;
      case VALUE_TRUE:
        return JsonToken.VALUE_TRUE;
      case VALUE_FALSE:
        return JsonToken.VALUE_FALSE;
      case VALUE_NULL:
        return JsonToken.VALUE_NULL;
      default:
        throw new IllegalStateException("Unexpected JSON token " + token);
    }
  }
}
