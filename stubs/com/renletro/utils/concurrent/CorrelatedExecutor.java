// Stand-in for the maker's support library (com.renletro.utils.concurrent): a named fixed-size executor.
package com.renletro.utils.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.renletro.utils.app.ConfigurationException;

/**
 * A fixed pool of worker threads over an unbounded FIFO queue. Without a pool size it has a single
 * worker, so tasks run one at a time in the order they were submitted.
 */
public class CorrelatedExecutor extends ThreadPoolExecutor {

  private final String name;

  public CorrelatedExecutor(String name, ThreadFactory factory) throws ConfigurationException {
    this(name, 1, factory);
  }

  public CorrelatedExecutor(String name, int poolSize, ThreadFactory factory) throws ConfigurationException {
    super(checkSize(name, poolSize), poolSize, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), factory);
    this.name = name;
  }

  private static int checkSize(String name, int poolSize) throws ConfigurationException {
    if (0 >= poolSize) {
      throw new ConfigurationException("Executor " + name + " needs a positive pool size, not " + poolSize);
    }
    return poolSize;
  }

  @Override
  public String toString() {
    return name + " " + super.toString();
  }
}
