// Stand-in for the maker's support library (com.renletro.utils): the settings that register marshalers by content type and data class.
package com.renletro.utils.data.mime;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.data.mime.json.JsonConfigurationMarshaler;
import com.renletro.utils.data.mime.json.JsonLinkMarshaler;
import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.data.mime.xml.StructuredXMLMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.xml.ToXML;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Marshaler registrations, one per setting:
 *
 * <pre>
 * mime.marshaler.ID = CONTENT_TYPE DATA_CLASS MARSHALER_CLASS
 * </pre>
 *
 * e.g. {@code mime.marshaler.csv.response = text/csv com.renletro.utils.http.Response
 * com.renletro.service.response.csv.CSVResponseMarshaler}. The marshaler is used for data of
 * DATA_CLASS or of any subclass or implementation of it. A setting with the id of a built-in
 * registration replaces it (an empty value removes it); a registration of the same content type
 * and data class as an earlier one replaces it. The built-ins come first, then the other ids in
 * name order.
 */
public class MarshalerConfiguration extends Configuration {

  private static final long serialVersionUID = 1L;

  /** The prefix of registration settings. */
  public static final String OPTION_PREFIX = "mime.marshaler.";

  private static final Map<String, String> BUILT_IN = new LinkedHashMap<String, String>();

  static {
    builtIn("json", MIME.APPLICATION_JSON, Object.class, DefaultJsonMarshaler.class);
    builtIn("json.link", MIME.APPLICATION_JSON, Link.class, JsonLinkMarshaler.class);
    builtIn("json.configuration", MIME.APPLICATION_JSON, Configuration.class, JsonConfigurationMarshaler.class);
    builtIn("xml", MIME.APPLICATION_XML, ToXML.class, ToXMLMarshaler.class);
    builtIn("xml.text", MIME.TEXT_XML, ToXML.class, ToXMLMarshaler.class);
    builtIn("xml.structured", MIME.APPLICATION_XML, Object.class, StructuredXMLMarshaler.class);
    builtIn("xml.text.structured", MIME.TEXT_XML, Object.class, StructuredXMLMarshaler.class);
    builtIn("csv", MIME.TEXT_CSV, Object.class, CSVMarshaler.class);
    builtIn("excel", MIME.APPLICATION_EXCEL, Object.class, ExcelTableMarshaler.class);
    builtIn("properties", MIME.APPLICATION_PROPERTIES, Object.class, PropertiesMarshaler.class);
  }

  private static void builtIn(String id, MIME mime, Class<?> data, Class<? extends Marshaler> marshaler) {
    BUILT_IN.put(OPTION_PREFIX + id, mime.toContentType() + " " + data.getName() + " " + marshaler.getName());
  }

  /** The built-in registrations only. */
  public MarshalerConfiguration() {
    for (Map.Entry<String, String> entry : BUILT_IN.entrySet()) {
      setProperty(entry.getKey(), entry.getValue());
    }
  }

  /** The built-in registrations overlaid with a classpath resource of settings, when it exists. */
  public MarshalerConfiguration(String resourceName) throws ConfigurationException {
    this();
    loadProperties(loadResource(resourceName));
  }

  /** The registrations, with their classes loaded and checked. */
  public Definitions createDefinitions() throws ConfigurationException {
    List<String> ids = new ArrayList<String>(BUILT_IN.keySet());
    List<String> others = new ArrayList<String>();
    for (String name : getNames()) {
      if (name.startsWith(OPTION_PREFIX) && !BUILT_IN.containsKey(name)) {
        others.add(name);
      }
    }
    Collections.sort(others);
    ids.addAll(others);

    Map<String, Definition> found = new LinkedHashMap<String, Definition>();
    for (String id : ids) {
      String value = getProperty(id);
      if (null == value || value.trim().isEmpty()) {
        continue;
      }
      String[] parts = value.trim().split("\\s+");
      if (3 != parts.length) {
        throw new ConfigurationException(id + " must be 'content/type data.Class marshaler.Class': " + value);
      }
      Definition definition = new Definition(parts[0].toLowerCase(Locale.ROOT), load(id, parts[1]),
          load(id, parts[2]), this);
      found.put(definition.contentType + " " + definition.dataClass.getName(), definition);
    }
    return new Definitions(new ArrayList<Definition>(found.values()));
  }

  private static Class<?> load(String id, String className) throws ConfigurationException {
    try {
      return Class.forName(className, false, MarshalerConfiguration.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      throw new ConfigurationException(id + " names an unknown class: " + className, e);
    }
  }

  /** One registration: a marshaler class for a content type and a data class. */
  public static class Definition {
    private final String contentType;
    private final Class<?> dataClass;
    private final Constructor<? extends Marshaler> constructor;
    private final PropertyBag config;

    Definition(String contentType, Class<?> dataClass, Class<?> marshalerClass, PropertyBag config)
        throws ConfigurationException {
      if (!Marshaler.class.isAssignableFrom(marshalerClass)) {
        throw new ConfigurationException(marshalerClass.getName() + " is not a Marshaler");
      }
      Class<? extends Marshaler> type = marshalerClass.asSubclass(Marshaler.class);
      Constructor<? extends Marshaler> chosen;
      PropertyBag given = null;
      try {
        chosen = type.getConstructor(PropertyBag.class);
        given = config;
      } catch (NoSuchMethodException noConfig) {
        try {
          chosen = type.getConstructor();
        } catch (NoSuchMethodException e) {
          throw new ConfigurationException(type.getName() + " has no public () or (PropertyBag) constructor", e);
        }
      }
      this.contentType = contentType;
      this.dataClass = dataClass;
      this.constructor = chosen;
      this.config = given;
    }

    /** A new marshaler, given the configuration when it takes a PropertyBag. */
    public Marshaler create() {
      try {
        return null == config ? constructor.newInstance() : constructor.newInstance(config);
      } catch (ReflectiveOperationException e) {
        Throwable cause = null != e.getCause() ? e.getCause() : e;
        throw new IllegalStateException("Cannot create marshaler " + constructor.getDeclaringClass().getName(), cause);
      }
    }
  }

  /** The registrations in order, and the lookup by content type and data class. */
  public static class Definitions {
    private final List<Definition> definitions;

    public Definitions(List<Definition> definitions) {
      this.definitions = Collections.unmodifiableList(definitions);
    }

    /**
     * The registration for the content type (parameters ignored; "*&#47;*" and "type/*" match any
     * or any of that type) and the data class, trying the class, its superclasses, then their
     * interfaces, then Object; null when none.
     */
    public Definition find(String contentType, Class<?> dataClass) {
      if (null == contentType || null == dataClass) {
        return null;
      }
      int semi = contentType.indexOf(';');
      String type = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
      for (Class<?> candidate : hierarchy(dataClass)) {
        for (Definition definition : definitions) {
          if (candidate == definition.dataClass && matches(type, definition.contentType)) {
            return definition;
          }
        }
      }
      return null;
    }

    private static boolean matches(String wanted, String registered) {
      if (wanted.equals(registered) || "*/*".equals(wanted)) {
        return true;
      }
      return wanted.endsWith("/*") && registered.startsWith(wanted.substring(0, wanted.length() - 1));
    }

    private static List<Class<?>> hierarchy(Class<?> dataClass) {
      List<Class<?>> order = new ArrayList<Class<?>>();
      for (Class<?> c = dataClass; null != c && Object.class != c; c = c.getSuperclass()) {
        order.add(c);
      }
      for (int i = 0; i < order.size(); i++) {
        for (Class<?> implemented : order.get(i).getInterfaces()) {
          if (!order.contains(implemented)) {
            order.add(implemented);
          }
        }
      }
      order.add(Object.class);
      return order;
    }
  }
}
