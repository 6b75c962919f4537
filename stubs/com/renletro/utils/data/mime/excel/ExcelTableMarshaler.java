// Stand-in for the maker's support library (com.renletro.utils): writes and reads tables as Excel workbooks, through Apache POI.
package com.renletro.utils.data.mime.excel;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * application/vnd.ms-excel: marshals a Table (other data through Table.valueOf) into one sheet of
 * an .xls workbook, with a header row when its columns are named; unmarshals a workbook's sheet
 * (the named one, else the first) into a Table whose first row is the header. Binary only.
 */
public class ExcelTableMarshaler implements Marshaler {

  private static final String DEFAULT_SHEET = "data";

  private final String excelName;
  private final MIME mime = MIME.APPLICATION_EXCEL;
  private String contentType;

  public ExcelTableMarshaler() {
    this.excelName = null;
  }

  /** Options read: "excel.name" (ExcelConfiguration.OPTION_EXCEL_NAME). */
  public ExcelTableMarshaler(PropertyBag config) {
    String name = null;
    if (null != config) {
      for (Property<?> property : config) {
        if (ExcelConfiguration.OPTION_EXCEL_NAME.equals(property.getName())) {
          name = property.getStringValue();
        }
      }
    }
    this.excelName = name;
  }

  public void marshal(Object data, OutputStream out) throws IOException, MarshalerException {
    Table table = Table.valueOf(data);
    Workbook workbook = new HSSFWorkbook();
    try {
      Sheet sheet = workbook.createSheet(sheetName());
      CellStyle dates = workbook.createCellStyle();
      dates.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
      int next = 0;
      if (table.hasColumnNames()) {
        Row header = sheet.createRow(next++);
        for (Table.Column column : table.getColumns()) {
          header.createCell(column.getColumnIndex()).setCellValue(null == column.getName() ? "" : column.getName());
        }
      }
      for (Table.Row row : table) {
        if (next > workbook.getSpreadsheetVersion().getLastRowIndex()) {
          throw new MarshalerException("Too many rows for an Excel sheet: " + table.getRowCount());
        }
        Row line = sheet.createRow(next++);
        for (int i = 0; i < row.getCellCount(); i++) {
          write(line, i, row.getCell(i).getData(), dates);
        }
      }
      workbook.write(out);
      out.flush();
    } finally {
      workbook.close();
    }
  }

  private static void write(Row line, int index, Object value, CellStyle dates) {
    if (null == value) {
      return;
    }
    Cell cell = line.createCell(index);
    if (value instanceof Number) {
      cell.setCellValue(((Number) value).doubleValue());
    } else if (value instanceof Boolean) {
      cell.setCellValue((Boolean) value);
    } else if (value instanceof Date) {
      cell.setCellValue((Date) value);
      cell.setCellStyle(dates);
    } else if (value instanceof Calendar) {
      cell.setCellValue((Calendar) value);
      cell.setCellStyle(dates);
    } else {
      cell.setCellValue(String.valueOf(value));
    }
  }

  public Object unmarshal(InputStream in) throws IOException, MarshalerException {
    Workbook workbook;
    try {
      workbook = WorkbookFactory.create(in);
    } catch (RuntimeException e) {
      throw new MarshalerException("Not a readable Excel workbook: " + e.getMessage(), e);
    }
    try {
      Sheet sheet = null == excelName ? null : workbook.getSheet(sheetName());
      if (null == sheet) {
        sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
      }
      Table table = new Table();
      if (null == sheet) {
        return table;
      }
      boolean header = true;
      for (Row line : sheet) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < line.getLastCellNum(); i++) {
          values.add(read(line.getCell(i)));
        }
        if (header) {
          for (Object name : values) {
            table.addColumn(null == name ? null : String.valueOf(name));
          }
          header = false;
        } else {
          table.addRow(values);
        }
      }
      return table;
    } finally {
      workbook.close();
    }
  }

  private static Object read(Cell cell) {
    if (null == cell) {
      return null;
    }
    CellType type = cell.getCellType();
    if (CellType.FORMULA == type) {
      type = cell.getCachedFormulaResultType();
    }
    switch (type) {
      case NUMERIC:
        if (DateUtil.isCellDateFormatted(cell)) {
          return cell.getDateCellValue();
        }
        double number = cell.getNumericCellValue();
        if (number == Math.rint(number) && Math.abs(number) < 1e15) {
          return Long.valueOf((long) number);
        }
        return Double.valueOf(number);
      case BOOLEAN:
        return Boolean.valueOf(cell.getBooleanCellValue());
      case STRING:
        return cell.getStringCellValue();
      default:
        return null;
    }
  }

  public Object unmarshal(InputStream in, String charset) throws IOException, MarshalerException {
    return unmarshal(in);
  }

  public Object unmarshal(Reader reader) throws IOException, MarshalerException {
    throw new MarshalerException("Excel workbooks are binary and cannot be read from a character stream");
  }

  public boolean isUnmarshalingSupported() {
    return true;
  }

  public MIME getOutputMIME() {
    return mime;
  }

  public String getContentType() {
    return null != contentType ? contentType : mime.toContentType();
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  // the configured name, cut to its last path segment without extension, made safe as a sheet name
  private String sheetName() {
    if (null == excelName) {
      return DEFAULT_SHEET;
    }
    String name = excelName.substring(excelName.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    if (dot > 0) {
      name = name.substring(0, dot);
    }
    return name.trim().isEmpty() ? DEFAULT_SHEET : WorkbookUtil.createSafeSheetName(name);
  }
}
