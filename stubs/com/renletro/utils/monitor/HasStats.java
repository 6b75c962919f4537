// Stand-in for the maker's support library (com.renletro.utils.monitor): something that reports statistics.
package com.renletro.utils.monitor;

import java.util.List;

/**
 * A source of statistics that can be switched on and off.
 */
public interface HasStats {

  /** The current figures; empty (or only partial) while statistics are off. */
  List<Stat> statistics();

  boolean statisticsOn();

  void statisticsOn(boolean on);

  /** The group the figures are reported under, may be null. */
  String statisticsGroup();
}
