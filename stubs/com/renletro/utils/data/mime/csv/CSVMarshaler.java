// Stand-in for the maker's support library (com.renletro.utils): writes and reads tables as CSV, through commons-csv.
package com.renletro.utils.data.mime.csv;

import com.renletro.utils.csv.CSVReader;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.BaseMarshaler;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * text/csv: marshals a Table (other data through Table.valueOf) with a header row when its columns
 * are named; unmarshals CSV into a Table, the first record being the header.
 */
public class CSVMarshaler extends BaseMarshaler {

  public CSVMarshaler() {
    super(MIME.TEXT_CSV);
  }

  @Override
  public void marshal(Object data, Writer writer) throws IOException, MarshalerException {
    Table table = Table.valueOf(data);
    CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT);
    if (table.hasColumnNames()) {
      List<String> names = new ArrayList<String>();
      for (Table.Column column : table.getColumns()) {
        names.add(null == column.getName() ? "" : column.getName());
      }
      printer.printRecord(names);
    }
    for (Table.Row row : table) {
      List<Object> values = new ArrayList<Object>();
      for (int i = 0; i < row.getCellCount(); i++) {
        values.add(row.getCell(i).getData());
      }
      printer.printRecord(values);
    }
    printer.flush();
  }

  @Override
  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    return new CSVReader().setIncludeHeader(true).read(reader);
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}
