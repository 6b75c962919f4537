// Stand-in for the maker's support library (com.renletro.utils.text): joins array elements into one comma-separated string.
package com.renletro.utils.text;

/**
 * Joins elements with ',' and no spaces, each by its toString. A null array gives "".
 */
public class ArrayFormatter {

  public static final ArrayFormatter DEFAULT = new ArrayFormatter();

  public String format(Object[] array) {
    if (null == array) return "";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (0 != i) out.append(',');
      out.append(array[i]);
    }
    return out.toString();
  }
}
