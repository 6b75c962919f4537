// Stand-in for the maker's support library (com.renletro.utils): a duration, written out in words.
package com.renletro.utils.data;

/**
 * A length of time in milliseconds.
 */
public class TimeInterval {

  private static final long SECOND = 1000L;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  private final long milliseconds;

  public TimeInterval(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  /** E.g. "2 days 3 hours 4 minutes 5 seconds"; zero units are left out, and under a second gives milliseconds. */
  public String toLongString() {
    long left = Math.abs(milliseconds);
    StringBuilder text = new StringBuilder();
    if (milliseconds < 0) {
      text.append('-');
    }
    if (left < SECOND) {
      return text.append(left).append(1 == left ? " millisecond" : " milliseconds").toString();
    }
    left = append(text, left, DAY, "day");
    left = append(text, left, HOUR, "hour");
    left = append(text, left, MINUTE, "minute");
    append(text, left, SECOND, "second");
    return text.toString();
  }

  private static long append(StringBuilder text, long left, long unit, String name) {
    long count = left / unit;
    if (count > 0) {
      if (text.length() > 0 && '-' != text.charAt(text.length() - 1)) {
        text.append(' ');
      }
      text.append(count).append(' ').append(name);
      if (count > 1) {
        text.append('s');
      }
    }
    return left % unit;
  }
}
