package com.brabetix.android.core.comm;

/**
 * Simple profiling class.
 * 
 **/
public class Profiler {

  /** Stop watch start and end values */
  long start, stop;

  /** Precision */
  boolean accurate = false;

  /**
   * Picks the clock that matches the precision. stop() must read the same clock, since nanoTime
   * and currentTimeMillis values cannot be subtracted from each other.
   */
  protected static void create(Profiler p) {
    if (p.accurate) {
      p.start = System.nanoTime();
    } else {
      p.start = System.currentTimeMillis();
    }
  }

  /**
   * Returns a new instance of Profiler. The profiler will record the start time.
   * 
   * @return A new instance of Profiler.
   **/
  public static Profiler start() {
    Profiler result = new Profiler();
    Profiler.create(result);
    return result;
  }

  /**
   * Returns a new instance of Profiler. The profiler will record the start time.
   * 
   * @return A new instance of Profiler.
   **/
  public static Profiler start(boolean accurate) {
    Profiler result = new Profiler();
    // Precision must be set before create() chooses the clock.
    result.accurate = accurate;
    Profiler.create(result);
    return result;
  }

  /**
   * Stops the profiler and returns the difference between the start and stop times.
   * 
   * @return The difference between the start and stop times in milliseconds, or in nanoseconds when accurate.
   **/
  public long stop() {
    if (accurate) {
      stop = System.nanoTime();
    } else {
      stop = System.currentTimeMillis();
    }
    // Raw difference: milliseconds by default, nanoseconds when accurate.
    return stop - start;
  }

  /**
   * Stops the profiler and prints a text message to the console along with the time difference.
   * 
   * @param text The text to print.
   **/
  public void stop(String text) {
    stop();
    System.out.println(text + " time:" + getDifference());
  }

  /**
   * Returns the difference between the start and stop time.
   * 
   * @return The difference between the start and stop times in milliseconds.
   **/
  public String getDifference() {
    long diff = stop - start;
    // Nanoseconds are divided by 1,000,000 so both modes print milliseconds. For example,
    // 2,500,000 ns prints "2.5 ms".
    return accurate ? (diff / 1000000f) + " ms" : diff + " ms";
  }

}
