// Stand-in for the maker's support library (com.renletro.error): a named report made of categorised entries.
package com.renletro.error;

import com.renletro.utils.PropertySet;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.PropertyBagWriter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLStreamException;

/**
 * A named, described report for the users of a service, made of entries that each carry a category,
 * an int code, a source label and a message; it also holds free properties. As XML:
 * <pre>
 *   &lt;user-report name=".." description=".."&gt;
 *     &lt;properties&gt;&lt;property name=".."&gt;..&lt;/property&gt;&lt;/properties&gt;
 *     &lt;entry category="ERROR" code="5" source="db" time="(epoch ms)"&gt;message&lt;/entry&gt;
 *   &lt;/user-report&gt;
 * </pre>
 */
public class UserReport implements ToXML {

  public static final String XML_NAME = "user-report";

  /** The kind of an entry. */
  public enum Category {
    INFO, WARNING, ERROR;

    /** The categories named, ignoring case; null and unknown names are skipped. */
    public static Category[] valuesOf(String[] names) {
      List<Category> found = new ArrayList<Category>();
      if (null != names) {
        for (String name : names) {
          if (null == name) continue;
          for (Category c : values()) {
            if (c.name().equalsIgnoreCase(name.trim()) && !found.contains(c)) found.add(c);
          }
        }
      }
      return found.toArray(new Category[found.size()]);
    }
  }

  /** One line of a report. */
  public static final class Entry {
    private final Category category;
    private final int code;
    private final String source;
    private final String message;
    private final long time;

    public Entry(Category category, int code, String source, String message) {
      this.category = category;
      this.code = code;
      this.source = source;
      this.message = message;
      this.time = System.currentTimeMillis();
    }

    public Category getCategory() {
      return category;
    }

    public int getCode() {
      return code;
    }

    public String getSource() {
      return source;
    }

    public String getMessage() {
      return message;
    }

    /** When the entry was made, in epoch milliseconds. */
    public long getTime() {
      return time;
    }
  }

  private final String name;
  private final String description;
  private final PropertySet properties;
  private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

  private UserReport(String name, String description, PropertySet properties) {
    if (null == name) throw new IllegalArgumentException("A user report needs a name");
    this.name = name;
    this.description = description;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /** The report's own properties; never null, and changes are kept. */
  public PropertySet getProperties() {
    return properties;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * A new report, with the same name, description and properties, holding the entries that every
   * given filter accepts. Null filters are skipped.
   */
  public UserReport filter(UserReportFilter... filters) {
    UserReport filtered = new UserReport(name, description, properties);
    for (Entry entry : entries) {
      boolean keep = true;
      if (null != filters) {
        for (UserReportFilter f : filters) {
          if (null != f && !f.accept(entry)) {
            keep = false;
            break;
          }
        }
      }
      if (keep) filtered.entries.add(entry);
    }
    return filtered;
  }

  @Override
  public String xmlName() {
    return XML_NAME;
  }

  /** None: reports are only written. */
  @Override
  public Class<? extends XMLReader<?>> xmlReaderClass() {
    return null;
  }

  @Override
  public XMLWriter createXMLWriter() {
    return new Writer();
  }

  /** Writes a UserReport in the form shown on the class. */
  public static class Writer extends DefaultXMLWriter {
    private final PropertyBagWriter propertiesWriter = new PropertyBagWriter();

    @Override
    public void write(Object data, XMLSerializer serializer) throws IOException, XMLStreamException {
      UserReport report = (UserReport) data;
      serializer.startTag(XML_NAME);
      attribute(serializer, "name", report.getName());
      attribute(serializer, "description", report.getDescription());
      propertiesWriter.write(report.getProperties(), serializer);
      for (Entry entry : report.entries) {
        serializer.startTag("entry");
        attribute(serializer, "category", String.valueOf(entry.getCategory()));
        attribute(serializer, "code", String.valueOf(entry.getCode()));
        attribute(serializer, "source", entry.getSource());
        attribute(serializer, "time", String.valueOf(entry.getTime()));
        if (null != entry.getMessage()) serializer.text(entry.getMessage());
        serializer.endTag();
      }
      serializer.endTag();
    }
  }
}
