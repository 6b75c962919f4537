// Stand-in for the maker's support library (com.renletro.utils.monitor): an elapsed-time stopwatch.
package com.renletro.utils.monitor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * Measures elapsed time in milliseconds with System.nanoTime. A watch that was never started reads
 * 0; a running watch reads the time so far.
 */
public class StopWatch {

  private static final double NANOS_PER_MILLI = 1000000.0;

  private long startNanos;
  private long stopNanos;
  private long tripNanos = -1L;
  private boolean started;
  private boolean running;

  /** Starts, or restarts, the watch from zero. */
  public synchronized StopWatch start() {
    startNanos = System.nanoTime();
    tripNanos = -1L;
    started = true;
    running = true;
    return this;
  }

  /** Stops the watch; stopping again keeps the first stop time. */
  public synchronized StopWatch stop() {
    if (running) {
      stopNanos = System.nanoTime();
      running = false;
    }
    return this;
  }

  /** Milliseconds from start to stop, or to now while running. */
  public synchronized double elapsedTime() {
    return elapsedNanos() / NANOS_PER_MILLI;
  }

  /**
   * Records a split while the watch runs and returns it in milliseconds. Once stopped, returns the
   * split already recorded (or the whole elapsed time when none was).
   */
  public synchronized double trip() {
    if (running) {
      tripNanos = System.nanoTime() - startNanos;
    } else if (tripNanos < 0L) {
      return elapsedTime();
    }
    return tripNanos / NANOS_PER_MILLI;
  }

  private long elapsedNanos() {
    if (!started) {
      return 0L;
    }
    return (running ? System.nanoTime() : stopNanos) - startNanos;
  }

  /** Elapsed milliseconds with the given number of decimals. */
  public String toString(int decimals) {
    return format(elapsedTime(), decimals);
  }

  /** Elapsed time in the given unit with the given number of decimals. */
  public String toString(TimeUnit unit, int decimals) {
    double nanosPerUnit = unit.toNanos(1L);
    long nanos;
    synchronized (this) {
      nanos = elapsedNanos();
    }
    return format(nanos / nanosPerUnit, decimals);
  }

  /** Elapsed milliseconds, to 3 decimals. */
  @Override
  public String toString() {
    return toString(3);
  }

  private static String format(double value, int decimals) {
    return BigDecimal.valueOf(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).toPlainString();
  }
}
