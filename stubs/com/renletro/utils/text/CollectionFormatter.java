// Stand-in for the maker's support library (com.renletro.utils.text): joins collection elements into one comma-separated string.
package com.renletro.utils.text;

import java.util.Collection;

/**
 * Joins elements, in iteration order, with ',' and no spaces, each by its toString. A null collection
 * gives "".
 */
public class CollectionFormatter {

  public static final CollectionFormatter DEFAULT = new CollectionFormatter();

  public String format(Collection<?> collection) {
    if (null == collection) return "";
    return ArrayFormatter.DEFAULT.format(collection.toArray());
  }
}
