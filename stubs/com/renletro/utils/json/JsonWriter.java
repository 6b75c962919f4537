// Stand-in for the maker's support library (com.renletro.utils): a writer of JSON, over a jackson-core generator.
package com.renletro.utils.json;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamWriteFeature;

/**
 * Writes JSON with the semantics of Jackson's JsonGenerator. writeField skips null values.
 * writeValue writes any object:
 * <ul>
 * <li>strings, numbers, booleans and enums as such; dates (java.util.Date, Timestamp, Calendar) as
 * epoch milliseconds; Joda-Time values as ISO text; byte[] as Base64;</li>
 * <li>a ToJSON object through its own marshaler when that is a JsonMarshaler;</li>
 * <li>a Map, PropertyBag or PropertySet as an object; a Property as a one-field object;</li>
 * <li>any other Iterable or array as an array;</li>
 * <li>any other object as an object of its public getters and fields, sorted by name (its text
 * when it has none).</li>
 * </ul>
 * Flushing writes through to the target, which is never closed.
 */
public class JsonWriter implements Flushable {

  private static final JsonFactory FACTORY = JsonFactory.builder().disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
      .build();

  private static final int MAX_DEPTH = 64;

  // ToJSON objects being written by their own marshaler on this thread, so that a marshaler that
  // writes its object generically does not hand it back to itself
  private static final ThreadLocal<Set<Object>> DELEGATED = new ThreadLocal<Set<Object>>() {
    @Override
    protected Set<Object> initialValue() {
      return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    }
  };

  private final JsonGenerator generator;
  private int depth;

  public JsonWriter(Writer writer) throws IOException {
    this.generator = FACTORY.createGenerator(writer);
  }

  public void writeStartObject() throws IOException {
    generator.writeStartObject();
  }

  public void writeEndObject() throws IOException {
    generator.writeEndObject();
  }

  public void writeStartArray() throws IOException {
    generator.writeStartArray();
  }

  public void writeEndArray() throws IOException {
    generator.writeEndArray();
  }

  public void writeFieldName(String name) throws IOException {
    generator.writeFieldName(name);
  }

  /** Writes "name": value, as writeValue does; nothing when the value is null. */
  public void writeField(String name, Object value) throws IOException {
    if (null != value) {
      generator.writeFieldName(name);
      writeValue(value);
    }
  }

  /** Writes any value (see the class description). */
  public void writeValue(Object value) throws IOException {
    if (++depth > MAX_DEPTH) {
      depth = 0;
      throw new MarshalerException("JSON nested deeper than " + MAX_DEPTH + " levels; is the data cyclic?");
    }
    try {
      write(value);
    } finally {
      depth--;
    }
  }

  @Override
  public void flush() throws IOException {
    generator.flush();
  }

  private void write(Object value) throws IOException {
    if (null == value) {
      generator.writeNull();
    } else if (value instanceof CharSequence || value instanceof Character) {
      generator.writeString(value.toString());
    } else if (value instanceof Boolean) {
      generator.writeBoolean((Boolean) value);
    } else if (value instanceof Number) {
      writeNumber((Number) value);
    } else if (value instanceof Date) {
      generator.writeNumber(((Date) value).getTime());
    } else if (value instanceof Calendar) {
      generator.writeNumber(((Calendar) value).getTimeInMillis());
    } else if (value instanceof ReadableInstant || value instanceof ReadablePartial) {
      generator.writeString(value.toString());
    } else if (value instanceof Enum) {
      generator.writeString(((Enum<?>) value).name());
    } else if (value instanceof byte[]) {
      generator.writeBinary((byte[]) value);
    } else if (value instanceof ToJSON && writeDelegated((ToJSON) value)) {
      return;
    } else if (value instanceof Map) {
      generator.writeStartObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        writeField(String.valueOf(entry.getKey()), entry.getValue());
      }
      generator.writeEndObject();
    } else if (value instanceof PropertyBag || value instanceof PropertySet) {
      generator.writeStartObject();
      for (Object property : (Iterable<?>) value) {
        writeProperty((Property<?>) property);
      }
      generator.writeEndObject();
    } else if (value instanceof Property) {
      generator.writeStartObject();
      writeProperty((Property<?>) value);
      generator.writeEndObject();
    } else if (value instanceof Iterable) {
      generator.writeStartArray();
      for (Object element : (Iterable<?>) value) {
        writeValue(element);
      }
      generator.writeEndArray();
    } else if (value.getClass().isArray()) {
      generator.writeStartArray();
      for (int i = 0; i < Array.getLength(value); i++) {
        writeValue(Array.get(value, i));
      }
      generator.writeEndArray();
    } else {
      writeBean(value);
    }
  }

  private void writeNumber(Number number) throws IOException {
    if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte) {
      generator.writeNumber(number.longValue());
    } else if (number instanceof Double || number instanceof Float) {
      generator.writeNumber(number.doubleValue());
    } else if (number instanceof BigDecimal) {
      generator.writeNumber((BigDecimal) number);
    } else if (number instanceof BigInteger) {
      generator.writeNumber((BigInteger) number);
    } else {
      generator.writeNumber(number.toString());
    }
  }

  private void writeProperty(Property<?> property) throws IOException {
    writeField(property.getName(), property.getValue());
  }

  // true when the object was written by its own JSON marshaler
  private boolean writeDelegated(ToJSON value) throws IOException {
    Set<Object> active = DELEGATED.get();
    if (!active.add(value)) {
      return false;
    }
    try {
      Marshaler marshaler = value.createMarshaller();
      if (!(marshaler instanceof JsonMarshaler)) {
        return false;
      }
      ((JsonMarshaler) marshaler).marshal(value, this);
      return true;
    } finally {
      active.remove(value);
    }
  }

  private void writeBean(Object bean) throws IOException {
    Map<String, Object> values = new TreeMap<String, Object>();
    try {
      for (Field field : bean.getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && open(field)) {
          values.put(field.getName(), field.get(bean));
        }
      }
      for (Method method : bean.getClass().getMethods()) {
        String name = propertyName(method);
        if (null != name && open(method)) {
          values.put(name, method.invoke(bean));
        }
      }
    } catch (IllegalAccessException e) {
      throw new MarshalerException("Cannot read " + bean.getClass().getName() + " as JSON: " + e.getMessage(), e);
    } catch (InvocationTargetException e) {
      throw new MarshalerException("Cannot read " + bean.getClass().getName() + " as JSON: " + e.getCause(),
          e.getCause());
    }
    if (values.isEmpty()) {
      generator.writeString(bean.toString());
      return;
    }
    generator.writeStartObject();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      writeField(entry.getKey(), entry.getValue());
    }
    generator.writeEndObject();
  }

  // public members of a class that is not public need opening; false when that is refused
  private static boolean open(AccessibleObject member) {
    try {
      member.setAccessible(true);
      return true;
    } catch (RuntimeException refused) {
      return false;
    }
  }

  // "name" for a public getName() or isName() getter, otherwise null
  private static String propertyName(Method method) {
    if (Modifier.isStatic(method.getModifiers()) || 0 != method.getParameterTypes().length
        || Object.class == method.getDeclaringClass() || void.class == method.getReturnType()) {
      return null;
    }
    String name = method.getName();
    int prefix = 0;
    if (name.startsWith("get") && name.length() > 3) {
      prefix = 3;
    } else if (name.startsWith("is") && name.length() > 2
        && (boolean.class == method.getReturnType() || Boolean.class == method.getReturnType())) {
      prefix = 2;
    }
    if (0 == prefix || !Character.isUpperCase(name.charAt(prefix))) {
      return null;
    }
    return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
  }
}
