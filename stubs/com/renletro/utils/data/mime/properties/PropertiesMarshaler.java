// Stand-in for the maker's support library (com.renletro.utils): writes and reads Java .properties text.
package com.renletro.utils.data.mime.properties;

import com.renletro.utils.Property;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.mime.BaseMarshaler;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Properties text (name=value lines, escaped as java.util.Properties reads them). Marshals a Map
 * (a Properties sorted by name), a Property, or an Iterable or array of these, such as a
 * PropertyBag; any other value is a line named by its position (0=..., 1=...); null writes
 * nothing. Unmarshals into a Configuration.
 */
public class PropertiesMarshaler extends BaseMarshaler {

  private static final String LINE_BREAK = System.getProperty("line.separator", "\n");

  public PropertiesMarshaler() {
    super(MIME.APPLICATION_PROPERTIES);
  }

  @Override
  public void marshal(Object data, Writer writer) throws IOException, MarshalerException {
    write(data, "0", writer);
    writer.flush();
  }

  private void write(Object data, String position, Writer writer) throws IOException {
    if (null == data) {
      return;
    }
    if (data instanceof Properties) {
      write(new TreeMap<Object, Object>((Properties) data), position, writer);
    } else if (data instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
        line(String.valueOf(entry.getKey()), entry.getValue(), writer);
      }
    } else if (data instanceof Property) {
      line(((Property<?>) data).getName(), ((Property<?>) data).getStringValue(), writer);
    } else if (data instanceof Iterable) {
      int index = 0;
      for (Object element : (Iterable<?>) data) {
        write(element, String.valueOf(index++), writer);
      }
    } else if (data.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(data); i++) {
        write(Array.get(data, i), String.valueOf(i), writer);
      }
    } else {
      line(position, data, writer);
    }
  }

  private static void line(String name, Object value, Writer writer) throws IOException {
    writer.write(escape(name, true));
    writer.write('=');
    writer.write(null == value ? "" : escape(String.valueOf(value), false));
    writer.write(LINE_BREAK);
  }

  // escaping as Properties.store does, but keeping non-ASCII characters (the writer has a charset)
  private static String escape(String text, boolean key) {
    StringBuilder out = new StringBuilder(text.length() + 8);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\':
          out.append("\\\\");
          break;
        case '\t':
          out.append("\\t");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\f':
          out.append("\\f");
          break;
        case ' ':
          out.append(key || 0 == i ? "\\ " : " ");
          break;
        case '=':
        case ':':
        case '#':
        case '!':
          out.append('\\').append(c);
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    Properties properties = new Properties();
    try {
      properties.load(reader);
    } catch (IllegalArgumentException e) {
      throw new MarshalerException("Malformed properties: " + e.getMessage(), e);
    }
    return new Configuration(properties);
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}
