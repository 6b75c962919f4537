// Stand-in for the maker's support library (com.renletro.utils): a bag of string properties with change listeners.
package com.renletro.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Named string values in insertion order, with typed getters. Every change of a value is passed to
 * {@link #notifyListeners(String, String, String)}, which tells the registered listeners. Setting a
 * null value removes the name.
 */
public class PropertyBag implements Iterable<Property<?>>, Serializable {
  private static final long serialVersionUID = 1L;

  /** Told of every change of a value; old or new value is null when the name was absent or removed. */
  public interface PropertyChangeListener {
    void propertyChanged(String name, String oldValue, String newValue);
  }

  private final Map<String, String> values = new LinkedHashMap<String, String>();
  private transient List<PropertyChangeListener> listeners;
  private volatile boolean useSystemProperties;

  public String getProperty(String name) {
    if (useSystemProperties) {
      String system = System.getProperty(name);
      if (null != system) {
        return system;
      }
    }
    synchronized (values) {
      return values.get(name);
    }
  }

  public String getProperty(String name, String defaultValue) {
    String value = getProperty(name);
    return (null == value) ? defaultValue : value;
  }

  public int getIntProperty(String name, int defaultValue) {
    String value = getProperty(name);
    try {
      return (null == value) ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public long getLongProperty(String name, long defaultValue) {
    String value = getProperty(name);
    try {
      return (null == value) ? defaultValue : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public double getDoubleProperty(String name, double defaultValue) {
    String value = getProperty(name);
    try {
      return (null == value) ? defaultValue : Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** true/yes/on/1 and false/no/off/0, ignoring case; anything else gives the default. */
  public boolean getBooleanProperty(String name, boolean defaultValue) {
    String value = getProperty(name);
    if (null == value) {
      return defaultValue;
    }
    value = value.trim().toLowerCase();
    if ("true".equals(value) || "yes".equals(value) || "on".equals(value) || "1".equals(value)) {
      return true;
    }
    if ("false".equals(value) || "no".equals(value) || "off".equals(value) || "0".equals(value)) {
      return false;
    }
    return defaultValue;
  }

  public char[] getCharArrayProperty(String name) {
    String value = getProperty(name);
    return (null == value) ? null : value.toCharArray();
  }

  public PropertyBag setProperty(String name, String value) {
    String old;
    synchronized (values) {
      old = (null == value) ? values.remove(name) : values.put(name, value);
    }
    if (null == old ? null != value : !old.equals(value)) {
      notifyListeners(name, old, value);
    }
    return this;
  }

  public PropertyBag setProperty(String name, int value) {
    return setProperty(name, Integer.toString(value));
  }

  public PropertyBag setProperty(String name, boolean value) {
    return setProperty(name, Boolean.toString(value));
  }

  /** Removes the name and returns its old value. */
  public String remove(String name) {
    String old = getStoredValue(name);
    setProperty(name, (String) null);
    return old;
  }

  public void clear() {
    for (String name : getNames()) {
      remove(name);
    }
  }

  public boolean isEmpty() {
    synchronized (values) {
      return values.isEmpty();
    }
  }

  public int size() {
    synchronized (values) {
      return values.size();
    }
  }

  public String[] getNames() {
    synchronized (values) {
      return values.keySet().toArray(new String[values.size()]);
    }
  }

  /** A snapshot of the names and values, in order. */
  public Set<Map.Entry<String, String>> entrySet() {
    synchronized (values) {
      return new LinkedHashMap<String, String>(values).entrySet();
    }
  }

  /** True when every given name has a non-empty value. */
  public boolean isValid(String[] requiredNames) {
    return 0 == listMissing(requiredNames).size();
  }

  /** The given names that have no value, comma separated. */
  public String listMissingProperties(String[] requiredNames) {
    StringBuilder text = new StringBuilder();
    for (String name : listMissing(requiredNames)) {
      if (0 != text.length()) {
        text.append(", ");
      }
      text.append(name);
    }
    return text.toString();
  }

  private List<String> listMissing(String[] requiredNames) {
    List<String> missing = new ArrayList<String>();
    if (null != requiredNames) {
      for (String name : requiredNames) {
        String value = getProperty(name);
        if (null == value || 0 == value.trim().length()) {
          missing.add(name);
        }
      }
    }
    return missing;
  }

  /**
   * The properties whose names match a pattern in which each '*' stands for one whole name
   * segment, e.g. "url.handler.*.class".
   */
  public Set<Property<String>> getProperties(String wildcardPattern) {
    StringBuilder regex = new StringBuilder();
    String[] parts = wildcardPattern.split("\\*", -1);
    for (int i = 0; i < parts.length; i++) {
      if (0 != i) {
        regex.append("[^.]+");
      }
      regex.append(Pattern.quote(parts[i]));
    }
    Pattern pattern = Pattern.compile(regex.toString());
    Set<Property<String>> found = new LinkedHashSet<Property<String>>();
    synchronized (values) {
      for (Map.Entry<String, String> e : values.entrySet()) {
        if (pattern.matcher(e.getKey()).matches()) {
          found.add(new Property<String>(e.getKey(), e.getValue()));
        }
      }
    }
    return found;
  }

  /** Sets every property of the source, by its string value. */
  public void loadProperties(Iterable<? extends Property<?>> source) {
    if (null != source) {
      for (Property<?> p : source) {
        setProperty(p.getName(), p.getStringValue());
      }
    }
  }

  public void loadProperties(Properties source) {
    if (null != source) {
      for (String name : source.stringPropertyNames()) {
        setProperty(name, source.getProperty(name));
      }
    }
  }

  /** When on, a system property of the same name wins over the stored value on every read. */
  public void useSystemProperties(boolean on) {
    this.useSystemProperties = on;
  }

  public void addListener(PropertyChangeListener listener) {
    listeners().add(listener);
  }

  /** Called after a value has changed; passes the change to every listener. */
  protected void notifyListeners(String name, String oldValue, String newValue) {
    for (PropertyChangeListener listener : listeners()) {
      listener.propertyChanged(name, oldValue, newValue);
    }
  }

  private synchronized List<PropertyChangeListener> listeners() {
    if (null == listeners) {
      listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    }
    return listeners;
  }

  private String getStoredValue(String name) {
    synchronized (values) {
      return values.get(name);
    }
  }

  /** Iterates over a snapshot of the properties, as Property&lt;String&gt;. */
  @Override
  public Iterator<Property<?>> iterator() {
    List<Property<?>> snapshot = new ArrayList<Property<?>>();
    synchronized (values) {
      for (Map.Entry<String, String> e : values.entrySet()) {
        snapshot.add(new Property<String>(e.getKey(), e.getValue()));
      }
    }
    return snapshot.iterator();
  }

  @Override
  public String toString() {
    synchronized (values) {
      return getClass().getSimpleName() + values;
    }
  }
}
