// Stand-in for the maker's support library (com.renletro.utils): an unmodifiable list of exactly one entry.
package com.renletro.utils.data;

import java.util.AbstractList;

/**
 * A list holding one entry, which may be null.
 */
public class SingleEntryList<T> extends AbstractList<T> {

  private final T entry;

  public SingleEntryList(T entry) {
    this.entry = entry;
  }

  @Override
  public T get(int index) {
    if (0 != index) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
    }
    return entry;
  }

  @Override
  public int size() {
    return 1;
  }
}
