// Stand-in for the maker's support library (com.renletro.utils): a date-time as a long key yyyyMMddHHmmss.
package com.renletro.utils.data;

import org.joda.time.LocalDateTime;

/**
 * A date-time kept as the long yyyyMMddHHmmss, e.g. 20240131235959. Shorter ids are read as
 * their leading fields: yyyyMMdd (a date id), yyyyMMddHH and yyyyMMddHHmm.
 */
public class DateTimeDimension {

  private final long timeId;

  public DateTimeDimension(long timeId) {
    long full = normalise(timeId);
    if (!isSane(full)) {
      throw new IllegalArgumentException("Not a date-time id (yyyyMMddHHmmss): " + timeId);
    }
    this.timeId = full;
  }

  public static long toTimeId(LocalDateTime time) {
    return time.getYear() * 10000000000L + time.getMonthOfYear() * 100000000L + time.getDayOfMonth() * 1000000L
        + time.getHourOfDay() * 10000L + time.getMinuteOfHour() * 100L + time.getSecondOfMinute();
  }

  /** True when the long is a real date-time in one of the id forms. */
  public static boolean isSaneDateTime(long timeId) {
    return isSane(normalise(timeId));
  }

  public LocalDateTime toLocalDateTime() {
    return new LocalDateTime((int) (timeId / 10000000000L), (int) (timeId / 100000000L % 100),
        (int) (timeId / 1000000L % 100), (int) (timeId / 10000L % 100), (int) (timeId / 100L % 100),
        (int) (timeId % 100));
  }

  // widen an 8, 10 or 12 digit id to 14 digits; anything else is returned as it is
  private static long normalise(long id) {
    if (id >= 10000101L && id <= 99991231L) {
      return id * 1000000L;
    }
    if (id >= 1000010100L && id <= 9999123123L) {
      return id * 10000L;
    }
    if (id >= 100001010000L && id <= 999912312359L) {
      return id * 100L;
    }
    return id;
  }

  private static boolean isSane(long id) {
    if (id < 10000101000000L || id > 99991231235959L) {
      return false;
    }
    int hour = (int) (id / 10000L % 100);
    int minute = (int) (id / 100L % 100);
    int second = (int) (id % 100);
    return DateDimension.isSaneDate((int) (id / 1000000L)) && hour < 24 && minute < 60 && second < 60;
  }
}
