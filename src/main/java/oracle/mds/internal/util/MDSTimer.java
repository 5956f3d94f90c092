package oracle.mds.internal.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import oracle.mds.resource.MDSMessageKey;

/**
 * A sensor that measures the time from {@link #start()} to {@link #stop()} and counts the
 * measures taken. Callers use it as <code>try { t.start(); ...; t.stop(); } finally
 * { t.cleanup(); }</code>: a run that throws before stop is not measured. Each thread measures on
 * its own, and starts may nest (a timer used again within its own measured call).
 */
public final class MDSTimer extends MDSSensor
{
  private MDSTimer(MDSLogLevel level, String noun, String name, MDSNounType nounType,
                   MDSMessageKey description)
  {
    super(level, noun, name, nounType, description);
  }

  /**
   * Create a timer.
   * @param level the level the timer is reported at
   * @param noun the noun the timer is created under
   * @param name the name of the timer
   * @param description the key of the timer's description
   * @return a new timer with no measures
   */
  public static MDSTimer createTimer(MDSLogLevel level, String noun, String name,
                                     MDSMessageKey description)
  {
    return new MDSTimer(level, noun, name, null, description);
  }

  /**
   * Create a timer (at {@link MDSLogLevel#NOTIFICATION}) under a noun of a given type.
   * @param noun the noun the timer is created under
   * @param name the name of the timer
   * @param nounType the type of the noun
   * @param description the key of the timer's description
   * @return a new timer with no measures
   */
  public static MDSTimer createTimer(String noun, String name, MDSNounType nounType,
                                     MDSMessageKey description)
  {
    return new MDSTimer(MDSLogLevel.NOTIFICATION, noun, name, nounType, description);
  }

  /**
   * Start a measure on the current thread.
   */
  public void start()
  {
    mStarts.get().push(new long[] { System.nanoTime(), RUNNING });
  }

  /**
   * End the current thread's latest measure: add its elapsed time and count it. Does nothing if
   * no measure is running.
   */
  public void stop()
  {
    long[] run = mStarts.get().peek();
    if (run != null && run[1] == RUNNING)
    {
      run[1] = STOPPED;
      mTotalNanos.addAndGet(System.nanoTime() - run[0]);
      mCount.incrementAndGet();
    }
  }

  /**
   * Close the current thread's latest measure, stopped or not. A measure that was not stopped is
   * dropped.
   */
  public void cleanup()
  {
    Deque<long[]> starts = mStarts.get();
    starts.poll();
    if (starts.isEmpty())
    {
      mStarts.remove();
    }
  }

  /**
   * @return the sensor's names, its count and total time
   */
  public String toString()
  {
    return super.toString() + " count=" + mCount.get() + " totalMs=" +
           (mTotalNanos.get() / 1000000L);
  }

  private static final long RUNNING = 0L;
  private static final long STOPPED = 1L;

  private final ThreadLocal<Deque<long[]>> mStarts =
    ThreadLocal.withInitial(ArrayDeque::new);
  private final AtomicLong mCount = new AtomicLong();
  private final AtomicLong mTotalNanos = new AtomicLong();
}
