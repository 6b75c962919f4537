// Stand-in for the maker's support library (com.renletro.utils): an inclusive range of dates.
package com.renletro.utils.data;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * An inclusive range of calendar dates, earliest first. ALL is unbounded; NONE stands for no valid
 * range. Both are singletons compared by reference.
 */
public class LocalDateRange {

  public static final LocalDateRange ALL = new LocalDateRange(null, null, "all");
  public static final LocalDateRange NONE = new LocalDateRange(null, null, "none");

  private final LocalDate earliest;
  private final LocalDate latest;
  private final String label;

  private LocalDateRange(LocalDate earliest, LocalDate latest, String label) {
    this.earliest = earliest;
    this.latest = latest;
    this.label = label;
  }

  public LocalDateRange(LocalDate from, LocalDate to) {
    this(from.isAfter(to) ? to : from, from.isAfter(to) ? from : to, null);
  }

  public LocalDateRange(DateTime from, DateTime to) {
    this(from.toLocalDate(), to.toLocalDate());
  }

  public LocalDateRange(DateDimension from, DateDimension to) {
    this(from.toLocalDate(), to.toLocalDate());
  }

  /** The first date of the range; null for ALL and NONE. */
  public LocalDate getEarliestDate() {
    return earliest;
  }

  @Override
  public String toString() {
    return null != label ? label : earliest + " to " + latest;
  }
}
