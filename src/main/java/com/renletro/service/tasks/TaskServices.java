package com.renletro.service.tasks;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.monitor.HasStats;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

/**
 * The executors a service runs its work on: a default executor, executors for incoming and
 * outgoing requests and responses, and a scheduler whose scheduled tasks are tracked by key.
 * Each executor is configured by a pool size, a maximum pool size, a pool (keep-alive) timeout in
 * milliseconds, a queue limit and whether execution is correlated; an executor with no pool size
 * shares the default one.
 */
public interface TaskServices extends HasStats {

  /** Pool size of the default executor when none is configured. */
  public static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors();

  /** Options of the default executor. */
  public static final String OPTION_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "pool", "size");
  /**
   * Maximum pool size of the default executor.
   */
  public static final String OPTION_MAX_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "pool", "max");
  /**
   * Keep-alive timeout of the default executor, in milliseconds.
   */
  public static final String OPTION_POOL_TIMEOUT =
                  SystemContext.getOptionName(TaskServices.class, "pool", "timeout");
  public static final String OPTION_Q_LIMIT =
                  SystemContext.getOptionName(TaskServices.class, "queue", "limit");
  public static final String OPTION_CORRELATE_EXECUTION =
                  SystemContext.getOptionName(TaskServices.class, "correlate");

  /** Options of the incoming requests executor. */
  public static final String OPTION_TASK_IN_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "in", "pool", "size");
  public static final String OPTION_TASK_IN_MAX_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "in", "pool", "max");
  public static final String OPTION_TASK_IN_POOL_TIMEOUT =
                  SystemContext.getOptionName(TaskServices.class, "in", "pool", "timeout");
  public static final String OPTION_TASK_IN_Q_LIMIT =
                  SystemContext.getOptionName(TaskServices.class, "in", "queue", "limit");
  public static final String OPTION_TASK_IN_CORRELATE_EXECUTION =
                  SystemContext.getOptionName(TaskServices.class, "in", "correlate");

  /** Options of the outgoing requests executor. */
  public static final String OPTION_TASK_OUT_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "out", "pool", "size");
  public static final String OPTION_TASK_OUT_MAX_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "out", "pool", "max");
  public static final String OPTION_TASK_OUT_POOL_TIMEOUT =
                  SystemContext.getOptionName(TaskServices.class, "out", "pool", "timeout");
  public static final String OPTION_TASK_OUT_Q_LIMIT =
                  SystemContext.getOptionName(TaskServices.class, "out", "queue", "limit");
  public static final String OPTION_TASK_OUT_CORRELATE_EXECUTION =
                  SystemContext.getOptionName(TaskServices.class, "out", "correlate");

  /** Options of the incoming responses executor. */
  public static final String OPTION_RESPONSE_IN_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "response", "in", "pool", "size");
  public static final String OPTION_RESPONSE_IN_MAX_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "response", "in", "pool", "max");
  public static final String OPTION_RESPONSE_IN_POOL_TIMEOUT =
                  SystemContext.getOptionName(TaskServices.class, "response", "in", "pool", "timeout");
  public static final String OPTION_RESPONSE_IN_Q_LIMIT =
                  SystemContext.getOptionName(TaskServices.class, "response", "in", "queue", "limit");
  public static final String OPTION_RESPONSE_IN_CORRELATE_EXECUTION =
                  SystemContext.getOptionName(TaskServices.class, "response", "in", "correlate");

  /** Options of the outgoing responses executor. */
  public static final String OPTION_RESPONSE_OUT_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "response", "out", "pool", "size");
  public static final String OPTION_RESPONSE_OUT_MAX_POOLSIZE =
                  SystemContext.getOptionName(TaskServices.class, "response", "out", "pool", "max");
  public static final String OPTION_RESPONSE_OUT_POOL_TIMEOUT =
                  SystemContext.getOptionName(TaskServices.class, "response", "out", "pool", "timeout");
  public static final String OPTION_RESPONSE_OUT_Q_LIMIT =
                  SystemContext.getOptionName(TaskServices.class, "response", "out", "queue", "limit");
  public static final String OPTION_RESPONSE_OUT_CORRELATE_EXECUTION =
                  SystemContext.getOptionName(TaskServices.class, "response", "out", "correlate");

  /**
   * Builds the executors from the configuration, unless they are already running.
   * @return true once initialised
   * @throws ConfigurationException when an executor cannot be built
   */
  public boolean initialise() throws ConfigurationException;

  /**
   * Cancels the scheduled tasks and shuts every executor down.
   */
  public void shutdown();

  /**
   * The executor that the request and response executors share when they have no pool size of
   * their own.
   */
  public ExecutorService defaultExecutor();

  /**
   * Executor for incoming requests; it is the default executor when OPTION_TASK_IN_POOLSIZE gives
   * no pool size.
   */
  public ExecutorService requestIn();

  /**
   * Executor for outgoing requests; it is the default executor when OPTION_TASK_OUT_POOLSIZE gives
   * no pool size.
   */
  public ExecutorService requestOut();

  /**
   * Executor for incoming responses; it is the default executor when OPTION_RESPONSE_IN_POOLSIZE
   * gives no pool size.
   */
  public ExecutorService responsesIn();

  /**
   * Executor for outgoing responses; it is the default executor when OPTION_RESPONSE_OUT_POOLSIZE
   * gives no pool size.
   */
  public ExecutorService responsesOut();

  /**
   * Only tasks registered through addScheduled are cancelled by cancelSchedules and shutdown.
   */
  public ScheduledExecutorService scheduledExecutor();

  /**
   * Each configure method sets the options of one executor, taking effect at the next initialise;
   * a null argument leaves its option unchanged.
   */
  public TaskServices configureRequestOut(Integer poolSize, Integer maxPoolSize, Integer queueLimit, Boolean correlate);

  public TaskServices configureRequestIn(Integer poolSize, Integer maxPoolSize, Integer queueLimit, Boolean correlate);

  public TaskServices configureResponsesOut(Integer poolSize, Integer maxPoolSize, Integer queueLimit, Boolean correlate);

  public TaskServices configureResponsesIn(Integer poolSize, Integer maxPoolSize, Integer queueLimit, Boolean correlate);

  /**
   * Sets the options of the default executor, which every executor without a pool size of its own
   * also runs on.
   */
  public TaskServices configureDefaults(Integer poolSize, Integer maxPoolSize, Integer queueLimit, Boolean correlate);

  /**
   * Stops tracking the scheduled tasks whose key text matches, and returns them.
   */
  public List<ScheduledFuture<?>> removeSchedulesLike(Pattern regex);

  /**
   * Stops tracking the task under this key and returns it, so that cancelSchedules and shutdown no
   * longer reach it.
   */
  public ScheduledFuture<?> removeScheduled(Object key);

  /**
   * Looks up a tracked task without removing it; the tests find expire.password.resets this way to
   * run it at once.
   */
  public ScheduledFuture<?> getScheduled(Object key);

  /**
   * Tracks a scheduled task by key, so it is cancelled with the others.
   */
  public void addScheduled(Object key, ScheduledFuture<?> future);

  /**
   * Cancels every task tracked through addScheduled; shutdown does this as well.
   */
  public void cancelSchedules(boolean interrupt);
}
