// Stand-in for the maker's support library (com.renletro.utils): iteration over the elements of any array.
package com.renletro.utils.data;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array object of any component type (primitive elements come boxed).
 */
public class IterableArray<T> implements Iterable<T> {

  private final Object array;

  public IterableArray(Object array) {
    if (null == array || !array.getClass().isArray()) {
      throw new IllegalArgumentException("Not an array: " + array);
    }
    this.array = array;
  }

  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private int next = 0;

      @Override
      public boolean hasNext() {
        return next < Array.getLength(array);
      }

      @Override
      @SuppressWarnings("unchecked")
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return (T) Array.get(array, next++);
      }
    };
  }
}
