/*
 * Runnable that, when run, forwards a wrapped task to an executor, so the running thread only
 * dispatches the work.
 */
package com.renletro.service.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedRunnable implements Runnable {
  private static Logger logger = LogManager.getLogger(DelayedRunnable.class);

  public static final TimeUnit DEFAULT_UNIT = TimeUnit.MILLISECONDS;
  public static final long DEFAULT_DELAY = 1000l;
  
  private ExecutorService executor;
  private Runnable task;
  
  public DelayedRunnable(ExecutorService executor,Runnable task) {
    this.executor = executor;
    this.task = task;
  }
  
  public void run() {
    try {
      executor.execute(task);
    } catch (RejectedExecutionException retry) {
      logger.error("ExecutorService rejected Task: "+task+" because: "+retry+" executing locally", retry);
      task.run(); // hack it and run it locally
    }
  }
}
