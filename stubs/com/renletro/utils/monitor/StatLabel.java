// Stand-in for the maker's support library (com.renletro.utils.monitor): a textual statistic.
package com.renletro.utils.monitor;

/**
 * A statistic whose value is text, such as a version or a formatted uptime.
 */
public class StatLabel extends Stat {

  private static final long serialVersionUID = 1L;

  public StatLabel(String group, String name, String label) {
    super(group, name, label);
  }

  /** A label without a group. */
  public StatLabel(String name, String label) {
    super(null, name, label);
  }
}
