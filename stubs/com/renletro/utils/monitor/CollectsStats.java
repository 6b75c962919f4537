// Stand-in for the maker's support library (com.renletro.utils.monitor): a collection of statistics sources.
package com.renletro.utils.monitor;

import java.util.List;

/**
 * Gathers the statistics of several sources.
 */
public interface CollectsStats extends HasStats {

  void addStatistics(HasStats... stats);

  void removeStatistics(HasStats... stats);

  /** The figures of one group, or null when no source reports that group. */
  List<Stat> statistics(String group);
}
