// Stand-in for the maker's support library (com.renletro.utils): properties as readable text.
package com.renletro.utils.io;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes properties one "name=value" line each, for logs and consoles.
 */
public class PropertyConsoleWriter {

  public StringBuilder write(PropertyBag properties, StringBuilder out) {
    for (Property<?> p : properties) {
      out.append(p.getName()).append('=').append(p.getStringValue()).append('\n');
    }
    return out;
  }

  /** Writes the lines in UTF-8; the stream is flushed, not closed. */
  public void write(PropertyBag properties, OutputStream out) throws IOException {
    out.write(write(properties, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8));
    out.flush();
  }
}
