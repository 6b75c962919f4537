// Stand-in for the maker's support library (com.renletro.utils.http): content that knows when it last changed.
package com.renletro.utils.http;

import org.joda.time.DateTime;

/**
 * A payload with a modification time, for Last-Modified and If-Modified-Since.
 */
public interface LastModified {

  /** The time of the last change, or null when unknown. */
  DateTime getLastModified();

  /** True when changed after cutOff. */
  boolean isModifiedSince(DateTime cutOff);

  /** Seconds a client may cache the payload; 0 or less for the default. */
  int getMaxAge();
}
