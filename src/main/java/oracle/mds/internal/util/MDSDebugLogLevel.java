package oracle.mds.internal.util;

import java.util.logging.Level;

/**
 * The debug levels that {@link MDSLogger#willLog(MDSDebugLogLevel)} answers for, each mapped to a
 * <code>java.util.logging</code> level.
 */
public enum MDSDebugLogLevel
{
  /** A warning; the same level as {@link MDSLogLevel#WARNING} (WARNING). */
  WARNING(Level.WARNING),
  /** Tracing detail; logged at FINE. */
  TRACE(Level.FINE);

  private MDSDebugLogLevel(Level level)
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
