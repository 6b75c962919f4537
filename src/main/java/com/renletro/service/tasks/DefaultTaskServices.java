/*
 * Builds and owns the executor pools a service uses for incoming and outgoing requests and
 * responses, plus a scheduler, and tracks scheduled futures by key. The configure methods write
 * pool options into the service configuration, and initialise then reads them. It builds a pool
 * only for each direction whose pool size is positive and otherwise shares one default pool, so
 * several accessors can return the same executor. Statistics, shutdown and shutdownNow work over
 * those same fields, and both shutdown paths clear them so a later initialise rebuilds everything.
 * The future map is separate from the executors; shutdown cancels its entries but never clears it.
 */
package com.renletro.service.tasks;

import com.renletro.service.ServiceContext;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.concurrent.CorrelatedExecutor;
import com.renletro.utils.concurrent.NamedThreadFactory;
import com.renletro.utils.concurrent.ThreadPoolStats;
import com.renletro.utils.monitor.Stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultTaskServices implements TaskServices {
  private static Logger logger = LogManager.getLogger(DefaultTaskServices.class);

  /**
   * Empty because every option this class reads is fetched with a fallback default, so no
   * configuration key has to be present.
   */
  public static final String[] REQUIRED_CONFIG = new String[0];

  /**
   * After initialise these four may reference the same executor when a direction has no pool size
   * of its own. Code that measures or shuts them down compares by identity or checks isShutdown so
   * a shared pool is not treated twice.
   */
  private ExecutorService outgoingResponseExecutor;
  private ExecutorService incomingResponseExecutor;
  private ExecutorService incomingTaskExecutor;
  private ExecutorService outgoingTaskExecutor;
  private ScheduledExecutorService scheduledExecutor;

  /**
   * Futures keyed by any caller object; removeSchedulesLike matches keys by their toString. The
   * concurrent map lets tracking and cancelling happen from different threads without extra
   * locking.
   */
  private Map<Object,ScheduledFuture<?>> futures = new ConcurrentHashMap<Object,ScheduledFuture<?>>();

  /**
   * Statistics are collected by default; when turned off, statistics returns an empty list.
   */
  private boolean statisticsOn = true;

  private ServiceContext service;

  /**
   * Only stores the context; no executor exists until initialise runs, so every accessor returns
   * null before then.
   */
  public DefaultTaskServices(ServiceContext context) throws ConfigurationException {
    this.service = context;
  }

  /**
   * Answers with the incoming request pool; a separately built default pool is reached only
   * through the directions that fell back to it.
   */
  @Override
  public ExecutorService defaultExecutor() { return incomingTaskExecutor; }

  @Override
  public ExecutorService requestIn() { return incomingTaskExecutor; }

  @Override
  public ExecutorService requestOut() { return outgoingTaskExecutor; }

  @Override
  public ExecutorService responsesIn() { return incomingResponseExecutor; }

  @Override
  public ExecutorService responsesOut() { return outgoingResponseExecutor; }

  @Override
  public ScheduledExecutorService scheduledExecutor() { return scheduledExecutor; }

  /**
   * Builds a fresh list on each call. With statistics on, the scheduler and incoming pool are
   * always reported, and each other pool is added only when it is a different object from the
   * incoming pool, so a direction sharing that pool is not counted again under another name.
   */
  public List<Stat> statistics() {
    ArrayList<Stat> stats = new ArrayList<Stat>();
    if (statisticsOn) {
      List<Stat> tmp = new ThreadPoolStats(scheduledExecutor, "scheduler").statistics();
      stats.addAll(tmp);
      tmp = new ThreadPoolStats(incomingTaskExecutor,"incoming").statistics();
      stats.addAll(tmp);
      if (incomingTaskExecutor != incomingResponseExecutor) {
        tmp = (new ThreadPoolStats(incomingResponseExecutor, "incoming.response")).statistics();
        stats.addAll(tmp);
      }
      if (incomingTaskExecutor != outgoingTaskExecutor) {
        tmp = (new ThreadPoolStats(outgoingTaskExecutor, "outgoing")).statistics();
        stats.addAll(tmp);
      }
      if (incomingTaskExecutor != outgoingResponseExecutor) {
        tmp = (new ThreadPoolStats(outgoingResponseExecutor, "outgoing.response")).statistics();
        stats.addAll(tmp);
      }
    }
    return stats;
  }

  public String statisticsGroup() { return "tasks"; }

  public boolean statisticsOn() { return statisticsOn; }

  public void statisticsOn(boolean flag) { statisticsOn = flag; }

  /**
   * A null argument leaves its option unchanged. Values are only written to the configuration, so
   * they shape pools built by a later initialise, not ones already running; returns this for
   * chaining.
   */
  @Override
  public TaskServices configureRequestOut( Integer poolSize
                                         , Integer maxPoolSize
                                         , Integer queueLimit
                                         , Boolean correllate
                                         ) 
  {
    if (null != poolSize) 
      service.getConfiguration().setProperty(OPTION_TASK_OUT_POOLSIZE, poolSize.intValue());
    if (null != maxPoolSize)
      service.getConfiguration().setProperty(OPTION_TASK_OUT_MAX_POOLSIZE, maxPoolSize.intValue());
    if (null != queueLimit)
      service.getConfiguration().setProperty(OPTION_TASK_OUT_Q_LIMIT, queueLimit.intValue());
    if (null != correllate) 
      service.getConfiguration().setProperty(OPTION_TASK_OUT_CORRELATE_EXECUTION, correllate.booleanValue());
    return this;
  }

  /**
   * A positive pool size here means initialise no longer forces the default pool into existence.
   */
  @Override
  public TaskServices configureRequestIn( Integer poolSize
                                        , Integer maxPoolSize
                                        , Integer queueLimit
                                        , Boolean correllate
                                        ) 
  {
    if (null != poolSize) 
      service.getConfiguration().setProperty(OPTION_TASK_IN_POOLSIZE, poolSize.intValue());
    if (null != maxPoolSize)
      service.getConfiguration().setProperty(OPTION_TASK_IN_MAX_POOLSIZE, maxPoolSize.intValue());
    if (null != queueLimit)
      service.getConfiguration().setProperty(OPTION_TASK_IN_Q_LIMIT, queueLimit.intValue());
    if (null != correllate) 
      service.getConfiguration().setProperty(OPTION_TASK_IN_CORRELATE_EXECUTION, correllate.booleanValue());
    return this;
  }

  @Override
  public TaskServices configureResponsesOut( Integer poolSize
                                           , Integer maxPoolSize
                                           , Integer queueLimit
                                           , Boolean correllate
                                           ) 
  {
    if (null != poolSize) 
      service.getConfiguration().setProperty(OPTION_RESPONSE_OUT_POOLSIZE, poolSize.intValue());
    if (null != maxPoolSize)
      service.getConfiguration().setProperty(OPTION_RESPONSE_OUT_MAX_POOLSIZE, maxPoolSize.intValue());
    if (null != queueLimit)
      service.getConfiguration().setProperty(OPTION_RESPONSE_OUT_Q_LIMIT, queueLimit.intValue());
    if (null != correllate) 
      service.getConfiguration().setProperty(OPTION_RESPONSE_OUT_CORRELATE_EXECUTION, correllate.booleanValue());
    return this;
  }

  /**
   * The correlate flag matters most here, because when it is unset, initialise builds incoming
   * responses on a correlated executor, unlike every other direction.
   */
  @Override
  public TaskServices configureResponsesIn( Integer poolSize
                                          , Integer maxPoolSize
                                          , Integer queueLimit
                                          , Boolean correllate
                                          ) 
  {
    if (null != poolSize) 
      service.getConfiguration().setProperty(OPTION_RESPONSE_IN_POOLSIZE, poolSize.intValue());
    if (null != maxPoolSize)
      service.getConfiguration().setProperty(OPTION_RESPONSE_IN_MAX_POOLSIZE, maxPoolSize.intValue());
    if (null != queueLimit)
      service.getConfiguration().setProperty(OPTION_RESPONSE_IN_Q_LIMIT, queueLimit.intValue());
    if (null != correllate) 
      service.getConfiguration().setProperty(OPTION_RESPONSE_IN_CORRELATE_EXECUTION, correllate.booleanValue());
    return this;
  }

  /**
   * Sets the options of the shared fallback pool. Its pool size overrides the forced size
   * initialise uses when no incoming pool is configured, so a 0 here can leave that fallback
   * unbuilt.
   */
  @Override
  public TaskServices configureDefaults( Integer poolSize
                                       , Integer maxPoolSize
                                       , Integer queueLimit
                                       , Boolean correllate
                                       ) 
  {
    if (null != poolSize) 
      service.getConfiguration().setProperty(OPTION_POOLSIZE, poolSize.intValue());
    if (null != maxPoolSize)
      service.getConfiguration().setProperty(OPTION_MAX_POOLSIZE, maxPoolSize.intValue());
    if (null != queueLimit)
      service.getConfiguration().setProperty(OPTION_Q_LIMIT, queueLimit.intValue());
    if (null != correllate) 
      service.getConfiguration().setProperty(OPTION_CORRELATE_EXECUTION, correllate.booleanValue());
    return this;
  }

  /**
   * Does nothing when all five executors exist and are running; otherwise rebuilds all five from
   * the current configuration. Returns true in either case.
   */
  public boolean initialise() throws ConfigurationException {
    if (!isInitialised()) {

      // Incoming is built first because whether it exists decides whether the default pool is
      // forced. Example: with incoming and default pool sizes both unset, the default gets max(4,
      // DEFAULT_POOL_SIZE) threads and incoming then points at it.
      incomingTaskExecutor = initialiseIncomingTaskExecutor();
      ExecutorService defaultExecutor = initialiseDefaultExecutor(null==incomingTaskExecutor);

      // Any of these can be left null to represent any of the others
      if (null==defaultExecutor) {
        defaultExecutor = incomingTaskExecutor;
      }
      // Both stay null only if the default pool size was explicitly configured to 0; isInitialised
      // then keeps reporting false.
      if (null==incomingTaskExecutor) {
        incomingTaskExecutor = defaultExecutor;
      }
      outgoingTaskExecutor = initialiseOutgoingTaskExecutor();
      if (null==outgoingTaskExecutor) {
        outgoingTaskExecutor = defaultExecutor;
      }
      outgoingResponseExecutor = initialiseOutgoingResponseExecutor();
      if (null==outgoingResponseExecutor) {
        outgoingResponseExecutor = defaultExecutor;
      }
      incomingResponseExecutor = initialiseIncomingResponseExecutor();
      if (null==incomingResponseExecutor) {
        incomingResponseExecutor = defaultExecutor;
      }
      // The scheduler is created on every initialise, whatever the configuration says.
      scheduledExecutor = createScheduledExecutor();

      logger.info("["+service.getAuthority()+"] Initialised message processing queues");
    }
    return true;
  }

  /**
   * Correlation defaults to true here, so a positive pool size alone yields a correlated executor;
   * that branch never reads the max size, timeout or queue limit options.
   */
  private ExecutorService initialiseIncomingResponseExecutor()throws ConfigurationException  {
    ExecutorService executor = null;
    // A pool size of 0 or less, the default, returns null so initialise falls back to the default
    // pool.
    int poolSize = service.getConfiguration().getIntProperty(OPTION_RESPONSE_IN_POOLSIZE,0);
    if (poolSize > 0) {
      if (service.getConfiguration().getBooleanProperty(OPTION_RESPONSE_IN_CORRELATE_EXECUTION,true)) {
        executor = createCorrelatedExecutor( "*in.response@"+service.getAuthority()
                                           , poolSize
                                           );
      } else {
        // Max size defaults to twice the pool size, keep-alive to 60000 ms and queue limit to 0,
        // meaning unbounded. For example, pool size 3 allows up to 6 threads.
        executor = createThreadPoolExecutor( "in.response@"+service.getAuthority()
                                           , poolSize
                                           , service.getConfiguration().getIntProperty(OPTION_RESPONSE_IN_MAX_POOLSIZE, poolSize*2) 
                                           , service.getConfiguration().getLongProperty(OPTION_RESPONSE_IN_POOL_TIMEOUT, 60000L)
                                           , service.getConfiguration().getIntProperty(OPTION_RESPONSE_IN_Q_LIMIT, 0)
                                           );
      }
    }
    return executor;
  }

  private ExecutorService initialiseOutgoingResponseExecutor() throws ConfigurationException {
    ExecutorService executor = null;
    int poolSize = service.getConfiguration().getIntProperty(OPTION_RESPONSE_OUT_POOLSIZE,0);
    if (poolSize > 0) {
      if (service.getConfiguration().getBooleanProperty(OPTION_RESPONSE_OUT_CORRELATE_EXECUTION,false)) {
        executor = createCorrelatedExecutor( "*out.response@"+service.getAuthority()
                                           , poolSize
                                           );
      } else {
        executor = createThreadPoolExecutor( "out.response@"+service.getAuthority()
                                           , poolSize
                                           , service.getConfiguration().getIntProperty(OPTION_RESPONSE_OUT_MAX_POOLSIZE, poolSize*2) 
                                           , service.getConfiguration().getLongProperty(OPTION_RESPONSE_OUT_POOL_TIMEOUT, 60000L)
                                           , service.getConfiguration().getIntProperty(OPTION_RESPONSE_OUT_Q_LIMIT, 0)
                                           );
      }
    }
    return executor;
  }

  private ExecutorService initialiseOutgoingTaskExecutor() throws ConfigurationException  {
    ExecutorService executor = null;
    int poolSize = service.getConfiguration().getIntProperty(OPTION_TASK_OUT_POOLSIZE,0);
    if (poolSize > 0) {
      if (service.getConfiguration().getBooleanProperty(OPTION_TASK_OUT_CORRELATE_EXECUTION,false)) {
        executor = createCorrelatedExecutor( "*out.requests@"+service.getAuthority()
                                           , poolSize
                                           );
      } else {
        executor = createThreadPoolExecutor( "out.requests@"+service.getAuthority()
                                           , poolSize
                                           , service.getConfiguration().getIntProperty(OPTION_TASK_OUT_MAX_POOLSIZE, poolSize*2) 
                                           , service.getConfiguration().getLongProperty(OPTION_TASK_OUT_POOL_TIMEOUT, 60000L)
                                           , service.getConfiguration().getIntProperty(OPTION_TASK_OUT_Q_LIMIT, 0)
                                           );
      }
    }
    return executor;
  }

  private ExecutorService initialiseIncomingTaskExecutor() throws ConfigurationException {
    ExecutorService executor = null;
    int poolSize = service.getConfiguration().getIntProperty(OPTION_TASK_IN_POOLSIZE,0);
    if (poolSize > 0) {
      if (service.getConfiguration().getBooleanProperty(OPTION_TASK_IN_CORRELATE_EXECUTION,false)) {
        executor = createCorrelatedExecutor( "*in.requests@"+service.getAuthority()
                                           , poolSize
                                           );
      } else {
        executor = createThreadPoolExecutor( "in.requests@"+service.getAuthority()
                                           , poolSize
                                           , service.getConfiguration().getIntProperty(OPTION_TASK_IN_MAX_POOLSIZE, poolSize*2) 
                                           , service.getConfiguration().getLongProperty(OPTION_TASK_IN_POOL_TIMEOUT, 60000L)
                                           , service.getConfiguration().getIntProperty(OPTION_TASK_IN_Q_LIMIT, 0)
                                           );
      }
    }
    return executor;
  }

  /**
   * force asks for a minimum pool when no incoming pool exists, but a configured OPTION_POOLSIZE
   * still overrides it in either direction.
   */
  private ExecutorService initialiseDefaultExecutor(boolean force) throws ConfigurationException {
    ExecutorService executor = null;
    int poolSize = 0;
    if (force) {
      poolSize = DEFAULT_POOL_SIZE <4 ? 4 : DEFAULT_POOL_SIZE;
    }
    poolSize = service.getConfiguration().getIntProperty(OPTION_POOLSIZE,poolSize);
    if (poolSize > 0) {
      if  (service.getConfiguration().getBooleanProperty(OPTION_CORRELATE_EXECUTION,false)) {
        executor = createCorrelatedExecutor( "*task-executor@"+service.getAuthority()
                                           , poolSize
                                           );
      } else {
        // Every builder in this class marks correlated pools with a leading * in their thread name
        // and leaves plain pools unmarked.
        executor = createThreadPoolExecutor( "tasks@"+service.getAuthority()
                                           , poolSize
                                           , service.getConfiguration().getIntProperty(OPTION_MAX_POOLSIZE, poolSize*2) 
                                           , service.getConfiguration().getLongProperty(OPTION_POOL_TIMEOUT, 60000L)
                                           , service.getConfiguration().getIntProperty(OPTION_Q_LIMIT, 0)
                                           );
      }
    }
    return executor;
  }

  /**
   * True only when all five exist and none is shut down; one shut-down pool, even one shared by
   * several fields, makes initialise rebuild everything.
   */
  public boolean isInitialised() {
    if ((null == incomingTaskExecutor)
      ||incomingTaskExecutor.isShutdown()
      ) return false;
    if ((null == outgoingTaskExecutor)
      ||outgoingTaskExecutor.isShutdown()
      ) return false;
    if ((null == incomingResponseExecutor)
      ||incomingResponseExecutor.isShutdown()
      ) return false;
    if ((null == outgoingResponseExecutor)
      ||outgoingResponseExecutor.isShutdown()
      ) return false;
    if ((null == scheduledExecutor)
      ||scheduledExecutor.isShutdown()
      ) return false;
    return true;
  }

  /**
   * Cancels tracked schedules without interrupting running ones, then shuts each pool down in
   * turn, waiting up to five seconds apiece. Finally it clears the fields so isInitialised reports
   * false; tracked futures stay in the map.
   */
  public void shutdown() {
    cancelSchedules(/* interrupt = */false);
    logger.warn("["+service.getAuthority()+"] Begin shutdown of TaskServices...");
    // A pool shared by several fields is shut down only once, since shutdownExecutor skips
    // executors that are already shut down.
    shutdownExecutor( incomingTaskExecutor,           "Incoming Request");
    shutdownExecutor( outgoingTaskExecutor,           "Outgoing Request");
    shutdownExecutor( incomingResponseExecutor,       "Incoming Response");
    shutdownExecutor( outgoingResponseExecutor,       "Outgoing Response");
    shutdownExecutor( scheduledExecutor,              "Scheduled");
    incomingTaskExecutor = null;
    outgoingTaskExecutor = null;
    incomingResponseExecutor = null;
    outgoingResponseExecutor = null;
    scheduledExecutor = null;

    logger.warn("["+service.getAuthority()+"] Completed shutdown of TaskServices");
  }

  /**
   * The result of awaitTermination is ignored, so a pool still busy after five seconds is left to
   * finish on its own.
   */
  private void shutdownExecutor(ExecutorService executor, String logName) {
    if (null == executor || executor.isShutdown()) return;
    try {
      executor.shutdown();
      executor.awaitTermination(5L,TimeUnit.SECONDS);
    } catch (InterruptedException bug) {
      bug.printStackTrace();
      // Restores the interrupt flag. For standard executors, later awaitTermination calls in the
      // same shutdown then throw at once, so the remaining pools are shut down but not waited for.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Cancels schedules with interruption, then stops each pool at once and gathers the queued tasks
   * they report as never started. Pools are drained only if all five exist and are running;
   * otherwise none is touched here, yet the fields are still cleared.
   */
  public List<Runnable> shutdownNow() {
    List<Runnable> unfinished = new ArrayList<Runnable>();
    cancelSchedules(/* interrupt = */true);
    try {
      // A failing logger is ignored so it cannot stop the shutdown.
      logger.warn("["+service.getAuthority()+"] Shuting down Task TaskServices now!");
    } catch (Exception bug) {}
    if (isInitialised()) {
      // A pool shared by several fields is asked more than once; the list holds whatever each call
      // returns.
      unfinished.addAll(incomingTaskExecutor.shutdownNow());
      unfinished.addAll(outgoingTaskExecutor.shutdownNow());
      unfinished.addAll(outgoingResponseExecutor.shutdownNow());
      unfinished.addAll(incomingResponseExecutor.shutdownNow());
      unfinished.addAll(scheduledExecutor.shutdownNow());
    }
    incomingTaskExecutor = null;
    outgoingTaskExecutor = null;
    incomingResponseExecutor= null;
    outgoingResponseExecutor= null;
    scheduledExecutor = null;
    try {
      logger.warn("["+service.getAuthority()+"] Completed shutdown of TaskServices");
    } catch (Exception bug) {}
    return unfinished;
  }

  public ServiceContext context() {
    return service;
  }

  /**
   * A non-positive size uses the size-less constructor; every caller in this class passes a
   * positive size.
   */
  private CorrelatedExecutor createCorrelatedExecutor(String name, int poolSize) throws ConfigurationException  {
    CorrelatedExecutor newExecutor = null;
    if (0 >= poolSize) {
      newExecutor = new CorrelatedExecutor(name, new NamedThreadFactory(name,service.getRootURI()));
    } else {
      newExecutor = new CorrelatedExecutor(name, poolSize, new NamedThreadFactory(name,service.getRootURI()));
    }
    logger.info("Created [{}] with {} worker Thread(s)",name, poolSize);
    return newExecutor;
  }

  /**
   * The maximum is raised to the core size if it is lower, and a negative keep-alive is clamped to
   * 0.
   */
  private ExecutorService createThreadPoolExecutor(String name, int poolSize, int maxSize, long keepAlive, int queueLimit) {
    ThreadPoolExecutor newExecutor = null;
    NamedThreadFactory factory = new NamedThreadFactory(name,service.getRootURI());
    // With an unbounded queue, a standard ThreadPoolExecutor never grows past its core size,
    // because extra threads start only when the queue refuses a task. Example: core 4, max 8,
    // limit 100 starts a fifth to eighth thread once 100 tasks wait, then rejects further tasks.
    BlockingQueue<Runnable> queue = (0 < queueLimit)
                                  ? new LinkedBlockingQueue<Runnable>(queueLimit)
                                  : new LinkedBlockingQueue<Runnable>();
    newExecutor = new ThreadPoolExecutor( poolSize, poolSize > maxSize ? poolSize : maxSize
                                        , 0L > keepAlive ? 0L : keepAlive, TimeUnit.MILLISECONDS
                                        , queue
                                        , factory
                                        );
    // AbortPolicy makes execute throw RejectedExecutionException when both queue and threads are
    // full, instead of blocking the caller.
    newExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    logger.info("Created [{}] with core pool size={} and queue limit={}",name, poolSize, queueLimit);
    return newExecutor;
  }

  private ScheduledExecutorService createScheduledExecutor() {
    // Never more than four threads: one processor gives 3, and two or more give 4.
    int threads = Math.min(4, Runtime.getRuntime().availableProcessors()+2);
    ScheduledExecutorService newExecutor = new ScheduledThreadPoolExecutor( threads, new NamedThreadFactory("scheduler@"+service.getAuthority(),service.getRootURI()));
    logger.info("Created Scheduler for [{}] with core pool size {}",service.getAuthority(), threads);
    return newExecutor;
  }

  /**
   * Each key's toString must match the whole regex. Keys are collected first and removed in a
   * second pass. Removed futures are returned uncancelled, so cancelling is the caller's job, and
   * no match yields the immutable empty list.
   */
  @Override
  public List<ScheduledFuture<?>> removeSchedulesLike(Pattern regex) {
    List<Object> found = new ArrayList<Object>();
    for (Object key : futures.keySet()) {
      if (regex.matcher(key.toString()).matches()) {
        found.add(key);
      }
    }
    if (found.isEmpty()) return Collections.emptyList();

    List<ScheduledFuture<?>> removed = new ArrayList<ScheduledFuture<?>>();
    for (Object key : found) {
      removed.add(futures.remove(key));
    }
    return removed;
  }

  /**
   * Removing stops tracking but does not cancel the future.
   */
  @Override
  public ScheduledFuture<?> removeScheduled(Object key) {
    return futures.remove(key);
  }

  @Override
  public ScheduledFuture<?> getScheduled(Object key) {
    return futures.get(key);
  }

  /**
   * A null key or future is skipped, since the concurrent map rejects nulls, yet the log line is
   * written either way. A new future under an existing key replaces the old one without cancelling
   * it.
   */
  @Override
  public void addScheduled(Object key, ScheduledFuture<?> future) {
    if (null != future && null != key) futures.put(key, future);
    logger.warn("Tracking scheduled task: " + key);
  }

  /**
   * Cancels every tracked future but keeps it in the map, so getScheduled still returns it
   * afterwards. An exception from one cancel is swallowed so the rest are still cancelled.
   */
  @Override
  public void cancelSchedules(boolean interrupt) {
    logger.warn("Cancelling scheduled tasks");
    for (Map.Entry<Object,ScheduledFuture<?>> entry : futures.entrySet()) {
      logger.warn("Cancelling scheduled task ["+entry.getKey()+"]" 
                 + (interrupt ? " interrupting running tasks" : "")
                 );
      try {
        entry.getValue().cancel(interrupt);
      } catch (Exception suppress) {
        // swallow cancellations
      }
    }
  }
}
