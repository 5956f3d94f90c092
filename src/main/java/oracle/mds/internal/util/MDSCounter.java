package oracle.mds.internal.util;

import java.util.concurrent.atomic.AtomicLong;

import oracle.mds.resource.MDSMessageKey;

/**
 * A sensor that counts events. Thread safe.
 */
public final class MDSCounter extends MDSSensor
{
  private MDSCounter(MDSLogLevel level, String noun, String name, MDSMessageKey description)
  {
    super(level, noun, name, null, description);
  }

  /**
   * Create a counter.
   * @param level the level the counter is reported at
   * @param noun the noun the counter is created under
   * @param name the name of the counter
   * @param description the key of the counter's description
   * @return a new counter at zero
   */
  public static MDSCounter createCounter(MDSLogLevel level, String noun, String name,
                                         MDSMessageKey description)
  {
    return new MDSCounter(level, noun, name, description);
  }

  /**
   * Count one event.
   */
  public void increase()
  {
    mCount.incrementAndGet();
  }

  /**
   * @return the sensor's names and its count
   */
  public String toString()
  {
    return super.toString() + " count=" + mCount.get();
  }

  private final AtomicLong mCount = new AtomicLong();
}
