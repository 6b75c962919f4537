// Stand-in for the maker's support library (com.renletro.utils): calendar units named by a letter, as in "-7d".
package com.renletro.utils.data;

import org.joda.time.DateTime;

/**
 * A calendar unit with its code letter: h hours, d days, w weeks, m months, y years. Text such as
 * "-7d" or "2w" is a signed whole number followed by a code.
 */
public enum DatePart {
  HOUR('h'),
  DAY('d'),
  WEEK('w'),
  MONTH('m'),
  YEAR('y');

  private final char code;

  DatePart(char code) {
    this.code = code;
  }

  /** The unit of a code letter (either case); null when unknown. */
  public static DatePart fromCode(char code) {
    char lower = Character.toLowerCase(code);
    for (DatePart part : values()) {
      if (part.code == lower) {
        return part;
      }
    }
    return null;
  }

  /** True for a signed whole number followed by a known code letter, e.g. "-7d", "+1y", "3w". */
  public static boolean isDatePart(String text) {
    if (null == text) {
      return false;
    }
    if (text.length() < 2 || null == fromCode(text.charAt(text.length() - 1))) {
      return false;
    }
    return text.substring(0, text.length() - 1).matches("[+-]?\\d{1,9}");
  }

  /** The time shifted by amount units; a negative amount goes back. */
  public DateTime adjust(DateTime from, int amount) {
    switch (this) {
      case HOUR:
        return from.plusHours(amount);
      case DAY:
        return from.plusDays(amount);
      case WEEK:
        return from.plusWeeks(amount);
      case MONTH:
        return from.plusMonths(amount);
      default:
        return from.plusYears(amount);
    }
  }
}
