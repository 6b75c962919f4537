// Stand-in for the maker's support library (com.renletro.utils.monitor): a plain statistics collector.
package com.renletro.utils.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds statistics sources and switches them on and off together. A source added later takes the
 * collector's current state.
 */
public class SimpleCollector implements CollectsStats {

  private final List<HasStats> members = new CopyOnWriteArrayList<HasStats>();
  private volatile boolean on;

  @Override
  public void addStatistics(HasStats... stats) {
    if (null == stats) {
      return;
    }
    for (HasStats s : stats) {
      if (null != s && s != this && !members.contains(s)) {
        s.statisticsOn(on);
        members.add(s);
      }
    }
  }

  @Override
  public void removeStatistics(HasStats... stats) {
    if (null == stats) {
      return;
    }
    for (HasStats s : stats) {
      members.remove(s);
    }
  }

  /** A new list holding every member's figures. */
  @Override
  public List<Stat> statistics() {
    List<Stat> all = new ArrayList<Stat>();
    for (HasStats s : members) {
      List<Stat> some = s.statistics();
      if (null != some) {
        all.addAll(some);
      }
    }
    return all;
  }

  @Override
  public List<Stat> statistics(String group) {
    List<Stat> found = null;
    for (HasStats s : members) {
      String g = s.statisticsGroup();
      if (null == g ? null == group : g.equals(group)) {
        if (null == found) {
          found = new ArrayList<Stat>();
        }
        List<Stat> some = s.statistics();
        if (null != some) {
          found.addAll(some);
        }
      }
    }
    return found;
  }

  @Override
  public boolean statisticsOn() {
    return on;
  }

  @Override
  public void statisticsOn(boolean flag) {
    on = flag;
    for (HasStats s : members) {
      s.statisticsOn(flag);
    }
  }

  /** A collector has no group of its own. */
  @Override
  public String statisticsGroup() {
    return null;
  }
}
