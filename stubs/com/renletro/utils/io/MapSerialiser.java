// Stand-in for the maker's support library (com.renletro.utils): a map as text.
package com.renletro.utils.io;

import java.util.Map;

public class MapSerialiser {

  /** The entries as "key=value" separated by commas; an empty string for a null map. */
  public String toString(Map<?, ?> map) {
    StringBuilder text = new StringBuilder();
    if (null != map) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        if (0 != text.length()) {
          text.append(',');
        }
        text.append(e.getKey()).append('=').append(e.getValue());
      }
    }
    return text.toString();
  }
}
