// Stand-in for the maker's support library (com.renletro.utils.monitor): a statistic of type double.
package com.renletro.utils.monitor;

/**
 * A double statistic.
 */
public class DoubleStat extends Stat {

  private static final long serialVersionUID = 1L;

  public DoubleStat(String group, String name, double value) {
    super(group, name, value);
  }
}
