// Stand-in for the maker's support library (com.renletro.utils): a named value.
package com.renletro.utils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * A name/value pair. The value keeps its own type; {@link #getStringValue()} gives its text form,
 * with collections joined by commas.
 */
public class Property<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final T value;

  public Property(String name, T value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public T getValue() {
    return value;
  }

  public String getStringValue() {
    if (null == value) {
      return null;
    }
    if (value instanceof Collection) {
      StringBuilder text = new StringBuilder();
      for (Object o : (Collection<?>) value) {
        if (0 != text.length()) {
          text.append(',');
        }
        text.append(o);
      }
      return text.toString();
    }
    return value.toString();
  }

  /**
   * Converts the value of a property to the given type: the value itself when it already has
   * that type, otherwise the type built from the value's text through a static
   * {@code valueOf(String)} or a {@code (String)} constructor, e.g. "8080" to Integer 8080.
   *
   * @throws IllegalArgumentException if the text cannot be converted.
   */
  public static <X> X constructFromValue(Class<X> type, Property<?> property) {
    Object value = property.getValue();
    if (null == value || type.isInstance(value)) {
      return type.cast(value);
    }
    String text = property.getStringValue().trim();
    if (String.class == type) {
      return type.cast(text);
    }
    try {
      try {
        Method valueOf = type.getMethod("valueOf", String.class);
        if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
          return type.cast(valueOf.invoke(null, text));
        }
      } catch (NoSuchMethodException none) {
        // try a constructor instead
      }
      Constructor<X> constructor = type.getConstructor(String.class);
      return constructor.newInstance(text);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot convert property " + property + " to " + type.getName(), e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Property)) {
      return false;
    }
    Property<?> other = (Property<?>) obj;
    return (null == name ? null == other.name : name.equals(other.name))
        && (null == value ? null == other.value : value.equals(other.value));
  }

  @Override
  public int hashCode() {
    return 31 * (null == name ? 0 : name.hashCode()) + (null == value ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return name + "=" + getStringValue();
  }
}
