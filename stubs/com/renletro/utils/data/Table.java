// Stand-in for the maker's support library (com.renletro.utils): tabular data with named columns and table properties.
package com.renletro.utils.data;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows of cells under columns, which may be named (e.g. from a header row), plus free properties.
 */
public class Table implements Iterable<Table.Row> {

  private final List<Column> columns = new ArrayList<Column>();
  private final Map<String, Column> named = new HashMap<String, Column>();
  private final List<Row> rows = new ArrayList<Row>();
  private final PropertySet properties = new PropertySet();

  public Table() {
  }

  /** Adds a column; the name may be null. */
  public Column addColumn(String name) {
    Column column = new Column(name, columns.size());
    columns.add(column);
    if (null != name && !named.containsKey(name)) {
      named.put(name, column);
    }
    return column;
  }

  /** Adds a row of cell values, adding unnamed columns when the row is wider than the table. */
  public Row addRow(List<?> values) {
    while (columns.size() < values.size()) {
      addColumn(null);
    }
    Row row = new Row(this, values);
    rows.add(row);
    return row;
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  public int getColumnCount() {
    return columns.size();
  }

  public int getRowCount() {
    return rows.size();
  }

  /** The first column of that name; null when there is none. */
  public Column getColumn(String name) {
    return null == name ? null : named.get(name);
  }

  public Column getColumn(int index) {
    return columns.get(index);
  }

  public List<Column> getColumns() {
    return Collections.unmodifiableList(columns);
  }

  /** True when at least one column has a name. */
  public boolean hasColumnNames() {
    return !named.isEmpty();
  }

  public PropertySet getProperties() {
    return properties;
  }

  @Override
  public Iterator<Row> iterator() {
    return Collections.unmodifiableList(rows).iterator();
  }

  @Override
  public String toString() {
    List<String> names = new ArrayList<String>();
    for (Column column : columns) {
      names.add(column.getName());
    }
    return "Table" + names + " with " + rows.size() + " rows";
  }

  /**
   * The data as a table: a Table as it is; a Map as one row with its keys as columns; a collection
   * or array as one row per element, where an element is a Map (keys as columns), a Property (name
   * and value columns), a collection or array (cells by position) or a single value; any other
   * object as one row of one "value" cell. Null gives an empty table.
   */
  public static Table valueOf(Object data) {
    if (data instanceof Table) {
      return (Table) data;
    }
    Table table = new Table();
    if (null == data) {
      return table;
    }
    if (data instanceof Map) {
      table.addElement(data);
    } else if (data instanceof Iterable || data.getClass().isArray()) {
      for (Object element : asIterable(data)) {
        table.addElement(element);
      }
    } else {
      table.addElement(data);
    }
    return table;
  }

  private void addElement(Object element) {
    if (element instanceof Map) {
      List<Object> values = new ArrayList<Object>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) element).entrySet()) {
        set(values, columnFor(String.valueOf(entry.getKey())).getColumnIndex(), entry.getValue());
      }
      addRow(values);
    } else if (element instanceof Property) {
      Property<?> property = (Property<?>) element;
      List<Object> values = new ArrayList<Object>();
      set(values, columnFor("name").getColumnIndex(), property.getName());
      set(values, columnFor("value").getColumnIndex(), property.getValue());
      addRow(values);
    } else if (element instanceof Collection || (null != element && element.getClass().isArray())) {
      List<Object> values = new ArrayList<Object>();
      for (Object value : asIterable(element)) {
        values.add(value);
      }
      addRow(values);
    } else {
      List<Object> values = new ArrayList<Object>();
      set(values, columnFor("value").getColumnIndex(), element);
      addRow(values);
    }
  }

  private Column columnFor(String name) {
    Column column = getColumn(name);
    return null != column ? column : addColumn(name);
  }

  private static void set(List<Object> values, int index, Object value) {
    while (values.size() <= index) {
      values.add(null);
    }
    values.set(index, value);
  }

  private static Iterable<?> asIterable(Object data) {
    if (data instanceof Iterable) {
      return (Iterable<?>) data;
    }
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < Array.getLength(data); i++) {
      list.add(Array.get(data, i));
    }
    return list;
  }

  /** A column: its name (may be null) and its index. */
  public static class Column {
    private final String name;
    private final int index;

    Column(String name, int index) {
      this.name = name;
      this.index = index;
    }

    public String getName() {
      return name;
    }

    public int getColumnIndex() {
      return index;
    }

    @Override
    public String toString() {
      return null != name ? name : String.valueOf(index);
    }
  }

  /** A row of cells. */
  public static class Row {
    private final Table table;
    private final List<Cell> cells = new ArrayList<Cell>();

    Row(Table table, List<?> values) {
      this.table = table;
      for (Object value : values) {
        cells.add(new Cell(value));
      }
    }

    public int getCellCount() {
      return cells.size();
    }

    /** The cell at a column index; a column past the end of a short row gives an empty cell. */
    public Cell getCell(int columnIndex) {
      if (columnIndex < 0 || columnIndex >= table.getColumnCount()) {
        throw new IndexOutOfBoundsException("No column " + columnIndex + " in " + table);
      }
      return columnIndex < cells.size() ? cells.get(columnIndex) : new Cell(null);
    }

    /** The cell under the named column; null when the table has no such column. */
    public Cell getCell(String columnName) {
      Column column = table.getColumn(columnName);
      return null == column ? null : getCell(column.getColumnIndex());
    }

    @Override
    public String toString() {
      return cells.toString();
    }
  }

  /** One value of a row. */
  public static class Cell {
    private final Object data;

    public Cell(Object data) {
      this.data = data;
    }

    public Object getData() {
      return data;
    }

    /** The value as text; null stays null. */
    public String getStringData() {
      return null == data ? null : String.valueOf(data);
    }

    @Override
    public String toString() {
      return String.valueOf(data);
    }
  }
}
