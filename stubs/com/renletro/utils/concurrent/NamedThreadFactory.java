// Stand-in for the maker's support library (com.renletro.utils.concurrent): a thread factory naming its threads.
package com.renletro.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates non-daemon threads named "name-N" in a thread group named after the service root URI.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final String name;
  private final ThreadGroup group;
  private final AtomicInteger count = new AtomicInteger();

  public NamedThreadFactory(String name, String serviceRootURI) {
    this.name = name;
    this.group = new ThreadGroup(null == serviceRootURI ? name : serviceRootURI);
  }

  @Override
  public Thread newThread(Runnable task) {
    Thread t = new Thread(group, task, name + "-" + count.incrementAndGet());
    t.setDaemon(false);
    t.setPriority(Thread.NORM_PRIORITY);
    return t;
  }
}
