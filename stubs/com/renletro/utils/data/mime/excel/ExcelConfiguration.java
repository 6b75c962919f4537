// Stand-in for the maker's support library (com.renletro.utils): options of the Excel marshaler.
package com.renletro.utils.data.mime.excel;

import com.renletro.utils.app.Configuration;

/**
 * Excel export options; the workbook name (option "excel.name") names the sheet written or read.
 */
public class ExcelConfiguration extends Configuration {

  private static final long serialVersionUID = 1L;

  public static final String OPTION_EXCEL_NAME = "excel.name";

  public ExcelConfiguration setExcelName(String name) {
    if (null != name) {
      setProperty(OPTION_EXCEL_NAME, name);
    }
    return this;
  }
}
