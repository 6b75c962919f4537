// Stand-in for the maker's support library (com.renletro.utils.text): a thread-safe date formatter and parser (Joda-Time).
package com.renletro.utils.text;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formats and parses dates with a SimpleDateFormat-style pattern. Immutable, so one instance can be
 * shared by many threads.
 */
public class DateFormatter {

  /** RFC 1123 HTTP dates, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
  public static final DateFormatter HTTP_TIMESTAMP =
      new DateFormatter(DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
          .withZone(DateTimeZone.UTC).withLocale(Locale.US));

  private final DateTimeFormatter formatter;

  /**
   * A formatter in the default time zone and locale.
   *
   * @throws IllegalArgumentException for an invalid pattern
   */
  public DateFormatter(String pattern) {
    this(DateTimeFormat.forPattern(pattern));
  }

  private DateFormatter(DateTimeFormatter formatter) {
    this.formatter = formatter;
  }

  public String format(Date date) {
    return formatter.print(date.getTime());
  }

  public String format(ReadableInstant instant) {
    return formatter.print(instant);
  }

  /**
   * @throws ParseException when the text does not match the pattern
   */
  public Date parse(String text) throws ParseException {
    try {
      return new Date(formatter.parseMillis(text.trim()));
    } catch (IllegalArgumentException e) {
      ParseException fail = new ParseException("Unparseable date: \"" + text + "\"", 0);
      fail.initCause(e);
      throw fail;
    }
  }
}
