// Stand-in for the maker's support library (com.renletro.utils): class names to classes and back.
package com.renletro.utils.io;

public class ClassSerialiser {

  /** Loads the named class, through the thread's context class loader when there is one. */
  public Class<?> fromString(String className) throws ClassNotFoundException {
    if (null == className) {
      throw new ClassNotFoundException("No class name given");
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (null == loader) ? Class.forName(className.trim()) : Class.forName(className.trim(), true, loader);
  }
}
