// Stand-in for the maker's support library (com.renletro.utils.concurrent): a snapshot of a thread pool's figures.
package com.renletro.utils.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.LongStat;
import com.renletro.utils.monitor.Stat;

/**
 * Reports the figures of one executor under the given name as group. Executors that are not a
 * ThreadPoolExecutor report only whether they are shut down.
 */
public class ThreadPoolStats {

  private final ExecutorService executor;
  private final String name;

  public ThreadPoolStats(ExecutorService executor, String name) {
    this.executor = executor;
    this.name = name;
  }

  public List<Stat> statistics() {
    List<Stat> stats = new ArrayList<Stat>();
    if (null == executor) {
      return stats;
    }
    if (executor instanceof ThreadPoolExecutor) {
      ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
      stats.add(new IntegerStat(name, "pool.size", pool.getPoolSize()));
      stats.add(new IntegerStat(name, "pool.core.size", pool.getCorePoolSize()));
      stats.add(new IntegerStat(name, "pool.max.size", pool.getMaximumPoolSize()));
      stats.add(new IntegerStat(name, "pool.largest.size", pool.getLargestPoolSize()));
      stats.add(new IntegerStat(name, "active", pool.getActiveCount()));
      stats.add(new IntegerStat(name, "queue.size", pool.getQueue().size()));
      stats.add(new LongStat(name, "tasks.completed", pool.getCompletedTaskCount()));
      stats.add(new LongStat(name, "tasks.total", pool.getTaskCount()));
    }
    stats.add(new IntegerStat(name, "shutdown", executor.isShutdown() ? 1 : 0));
    return stats;
  }
}
