// Stand-in for the maker's support library (com.renletro.utils.monitor): a statistic of type int.
package com.renletro.utils.monitor;

/**
 * A int statistic.
 */
public class IntegerStat extends Stat {

  private static final long serialVersionUID = 1L;

  public IntegerStat(String group, String name, int value) {
    super(group, name, value);
  }
}
