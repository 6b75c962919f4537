// Stand-in for the maker's support library (com.renletro.utils): reads CSV text into a Table, through commons-csv.
package com.renletro.utils.csv;

import com.renletro.utils.data.Table;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads RFC 4180 CSV (quotes, commas, empty lines skipped, values trimmed) into a Table. With
 * includeHeader the first record names the columns.
 */
public class CSVReader {

  private static final CSVFormat FORMAT = CSVFormat.DEFAULT.builder().setTrim(true).build();

  private boolean includeHeader;

  /** Whether the first record is a header of column names. */
  public CSVReader setIncludeHeader(boolean includeHeader) {
    this.includeHeader = includeHeader;
    return this;
  }

  /** Reads a UTF-8 file. */
  public Table read(File file) throws IOException {
    Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
    try {
      return read(reader);
    } finally {
      reader.close();
    }
  }

  /** Reads all records; the reader is left open. */
  public Table read(Reader reader) throws IOException {
    Table table = new Table();
    CSVParser parser = FORMAT.parse(reader);
    boolean first = true;
    for (CSVRecord record : parser) {
      List<String> values = new ArrayList<String>(record.size());
      for (String value : record) {
        values.add(value);
      }
      if (first && includeHeader) {
        for (String name : values) {
          table.addColumn(name);
        }
      } else {
        table.addRow(values);
      }
      first = false;
    }
    return table;
  }
}
