// Stand-in for the maker's support library (com.renletro.utils.monitor): one named statistic.
package com.renletro.utils.monitor;

import java.io.IOException;

import com.renletro.utils.Property;
import com.renletro.utils.data.mime.json.DefaultJsonMarshaler;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.text.Strings;

/**
 * A statistic: a value under a name within an optional group. As a Property its name is the
 * qualified name, "group.name" (or just the name without a group), so property writers show it.
 * Statistics sort by qualified name, then by value text. Its JSON form is
 * {"group": ..., "name": ..., "value": ...}.
 */
public abstract class Stat extends Property<Object> implements Comparable<Stat>, ToJSON {

  private static final long serialVersionUID = 1L;

  private final String group;
  private final String shortName;

  protected Stat(String group, String name, Object value) {
    super(qualify(group, name), value);
    this.group = group;
    this.shortName = name;
  }

  private static String qualify(String group, String name) {
    return null == group || 0 == group.length() ? name : group + "." + name;
  }

  /** The fully qualified name: group.name, or the name alone when there is no group. */
  public String qname() {
    return getName();
  }

  @Override
  public int compareTo(Stat o) {
    int c = Strings.compare(qname(), o.qname());
    return 0 != c ? c : Strings.compare(getStringValue(), o.getStringValue());
  }

  @Override
  public Marshaler createMarshaller() {
    return new JsonForm();
  }

  /** Writes statistics, alone or in arrays and collections, as JSON. */
  public static class JsonForm extends DefaultJsonMarshaler {

    @Override
    public void marshal(Object data, JsonWriter writer) throws IOException, MarshalerException {
      if (data instanceof Stat) {
        Stat s = (Stat) data;
        writer.writeStartObject();
        writer.writeField("group", s.group);
        writer.writeField("name", s.shortName);
        writer.writeField("value", s.getValue());
        writer.writeEndObject();
      } else {
        writer.writeValue(data);
      }
    }
  }
}
