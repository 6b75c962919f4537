// Stand-in for the maker's support library (com.renletro.utils): an ordered set of typed properties.
package com.renletro.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties keyed by name, in insertion order; adding a name again replaces its property.
 * Unlike a {@link PropertyBag} the values keep their own types.
 */
public class PropertySet implements Iterable<Property<?>>, Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Property<?>> properties = new LinkedHashMap<String, Property<?>>();

  public PropertySet add(Property<?> property) {
    synchronized (properties) {
      properties.put(property.getName(), property);
    }
    return this;
  }

  public PropertySet add(String name, Object value) {
    return add(new Property<Object>(name, value));
  }

  public PropertySet addAll(Iterable<? extends Property<?>> source) {
    if (null != source) {
      for (Property<?> p : source) {
        add(p);
      }
    }
    return this;
  }

  public Property<?> get(String name) {
    synchronized (properties) {
      return properties.get(name);
    }
  }

  /**
   * The value of the named property converted to the given type, or null when absent.
   */
  public <X> X getValue(String name, Class<X> type) {
    Property<?> p = get(name);
    return (null == p) ? null : Property.constructFromValue(type, p);
  }

  /** A new list the caller may change. */
  public List<Property<?>> toList() {
    synchronized (properties) {
      return new ArrayList<Property<?>>(properties.values());
    }
  }

  @Override
  public Iterator<Property<?>> iterator() {
    return toList().iterator();
  }

  @Override
  public String toString() {
    return toList().toString();
  }
}
