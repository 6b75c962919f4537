// Stand-in for the maker's support library (com.renletro.utils.monitor): a statistic of type long.
package com.renletro.utils.monitor;

/**
 * A long statistic.
 */
public class LongStat extends Stat {

  private static final long serialVersionUID = 1L;

  public LongStat(String group, String name, long value) {
    super(group, name, value);
  }
}
