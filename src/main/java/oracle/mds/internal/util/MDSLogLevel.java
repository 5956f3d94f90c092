package oracle.mds.internal.util;

import java.util.logging.Level;

/**
 * The levels of the messages that {@link MDSLogger} logs, each mapped to a
 * <code>java.util.logging</code> level.
 */
public enum MDSLogLevel
{
  /** An error; logged at SEVERE. */
  ERROR(Level.SEVERE),
  /** A warning; logged at WARNING. */
  WARNING(Level.WARNING),
  /** A notification; logged at INFO. */
  NOTIFICATION(Level.INFO);

  private MDSLogLevel(Level level)
  {
    mLevel = level;
  }

  /**
   * @return the java.util.logging level of this level
   */
  Level getLevel()
  {
    return mLevel;
  }

  private final Level mLevel;
}
