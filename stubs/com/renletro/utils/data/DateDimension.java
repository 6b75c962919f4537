// Stand-in for the maker's support library (com.renletro.utils): a date as an integer key yyyyMMdd.
package com.renletro.utils.data;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * A date kept as the int yyyyMMdd, e.g. 20240131.
 */
public class DateDimension {

  private final int dateId;

  public DateDimension(int dateId) {
    if (!isSaneDate(dateId)) {
      throw new IllegalArgumentException("Not a date id (yyyyMMdd): " + dateId);
    }
    this.dateId = dateId;
  }

  public static int toDateId(DateTime time) {
    return time.getYear() * 10000 + time.getMonthOfYear() * 100 + time.getDayOfMonth();
  }

  public static int toDateId(LocalDateTime time) {
    return time.getYear() * 10000 + time.getMonthOfYear() * 100 + time.getDayOfMonth();
  }

  /** True when the int is a real calendar date in yyyyMMdd form with a four-digit year. */
  public static boolean isSaneDate(int dateId) {
    if (dateId < 10000101 || dateId > 99991231) {
      return false;
    }
    int year = dateId / 10000;
    int month = dateId / 100 % 100;
    int day = dateId % 100;
    if (month < 1 || month > 12 || day < 1) {
      return false;
    }
    return day <= new LocalDate(year, month, 1).dayOfMonth().getMaximumValue();
  }

  public LocalDate toLocalDate() {
    return new LocalDate(dateId / 10000, dateId / 100 % 100, dateId % 100);
  }
}
