// Stand-in for the maker's support library (com.renletro.utils): timestamps from text.
package com.renletro.utils.io;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

public class TimestampSerialiser {

  /**
   * Parses "yyyy-mm-dd hh:mm:ss[.f]" (as Timestamp.toString writes it) or ISO-8601: a date-time
   * with an offset or 'Z', a local date-time, or a date alone. Text without an offset is in the
   * JVM's zone.
   *
   * @throws IllegalArgumentException for any other text.
   */
  public Object fromString(String text) {
    String value = text.trim();
    try {
      return Timestamp.valueOf(value);
    } catch (IllegalArgumentException notJdbc) {
      // try ISO-8601
    }
    try {
      return Timestamp.from(OffsetDateTime.parse(value).toInstant());
    } catch (DateTimeParseException e) {
      // try the next form
    }
    try {
      return Timestamp.from(Instant.parse(value));
    } catch (DateTimeParseException e) {
      // try the next form
    }
    try {
      return Timestamp.valueOf(LocalDateTime.parse(value));
    } catch (DateTimeParseException e) {
      // try the next form
    }
    try {
      return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException("Not a timestamp: " + text, e);
    }
  }
}
