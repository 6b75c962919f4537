// Stand-in for the maker's support library (com.renletro.utils.http): a requested range of items.
package com.renletro.utils.http;

/**
 * A range asked for with a "range=START-END" query parameter or a "Range: UNIT=START-END" header
 * (for example "items=0-24" or "bytes=100-"). An open end is -1.
 */
public class Range {

  private final String unit;
  private final long start;
  private final long end;

  private Range(String unit, long start, long end) {
    this.unit = unit;
    this.start = start;
    this.end = end;
  }

  /** The range of a "range" query parameter, or null when there is none or it is malformed. */
  public static Range fromParameterString(String queryString) {
    if (null == queryString) {
      return null;
    }
    for (String pair : queryString.split("&")) {
      int eq = pair.indexOf('=');
      if (-1 != eq && "range".equals(pair.substring(0, eq))) {
        return parse("items", pair.substring(eq + 1));
      }
    }
    return null;
  }

  /** The range of a Range header, or null when there is none or it is malformed. */
  public static Range fromHeaderValue(String rangeHeader) {
    if (null == rangeHeader) {
      return null;
    }
    int eq = rangeHeader.indexOf('=');
    if (-1 == eq) {
      return null;
    }
    return parse(rangeHeader.substring(0, eq).trim(), rangeHeader.substring(eq + 1));
  }

  private static Range parse(String unit, String spec) {
    String s = spec.trim();
    int dash = s.indexOf('-');
    if (0 >= dash) {
      return null;
    }
    try {
      long start = Long.parseLong(s.substring(0, dash).trim());
      String tail = s.substring(dash + 1).trim();
      long end = 0 == tail.length() ? -1L : Long.parseLong(tail);
      if (start < 0 || (-1L != end && end < start)) {
        return null;
      }
      return new Range(unit, start, end);
    } catch (NumberFormatException bad) {
      return null;
    }
  }

  @Override
  public String toString() {
    return unit + "=" + start + "-" + (-1L == end ? "" : String.valueOf(end));
  }
}
