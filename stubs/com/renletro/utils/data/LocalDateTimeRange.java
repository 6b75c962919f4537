// Stand-in for the maker's support library (com.renletro.utils): an inclusive range of date-times.
package com.renletro.utils.data;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * An inclusive range of local date-times, earliest first. ALL is unbounded; NONE stands for no
 * valid range. Both are singletons compared by reference.
 */
public class LocalDateTimeRange {

  public static final LocalDateTimeRange ALL = new LocalDateTimeRange(null, null, "all");
  public static final LocalDateTimeRange NONE = new LocalDateTimeRange(null, null, "none");

  private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  private final LocalDateTime earliest;
  private final LocalDateTime latest;
  private final String label;

  private LocalDateTimeRange(LocalDateTime earliest, LocalDateTime latest, String label) {
    this.earliest = earliest;
    this.latest = latest;
    this.label = label;
  }

  public LocalDateTimeRange(LocalDateTime from, LocalDateTime to) {
    this(from.isAfter(to) ? to : from, from.isAfter(to) ? from : to, null);
  }

  public LocalDateTimeRange(DateTime from, DateTime to) {
    this(from.toLocalDateTime(), to.toLocalDateTime());
  }

  /** "start to end" in ISO form to the second, e.g. "2024-01-01T00:00:00 to 2024-01-31T12:30:00". */
  @Override
  public String toString() {
    return null != label ? label : earliest.toString(FORMAT) + " to " + latest.toString(FORMAT);
  }
}
