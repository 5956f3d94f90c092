package oracle.mds.internal.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.resource.MDSMessageKey;

/**
 * The log of this library: a plain <code>java.util.logging</code> logger named "oracle.mds".
 * Levels map to that logger's levels ({@link MDSLogLevel}, {@link MDSDebugLogLevel}); keyed
 * messages are written as plain text, the key followed by its arguments. No resource bundle is
 * read: the bundle names that callers pass are not used.
 */
public final class MDSLogger
{
  private MDSLogger()
  {
  }

  /**
   * Whether a message of a level would be logged.
   * @param level the level
   * @return true if the logger's level lets messages of this level through
   */
  public static boolean willLog(MDSLogLevel level)
  {
    return sLogger.isLoggable(level.getLevel());
  }

  /**
   * Whether a message of a debug level would be logged.
   * @param level the debug level
   * @return true if the logger's level lets messages of this level through
   */
  public static boolean willLog(MDSDebugLogLevel level)
  {
    return sLogger.isLoggable(level.getLevel());
  }

  /**
   * Log a trace message (at {@link MDSDebugLogLevel#TRACE}).
   * @param msg the message, with {0}-style placeholders for the arguments
   * @param args the arguments, or null
   */
  public static void trace(String msg, Object[] args)
  {
    sLogger.log(MDSDebugLogLevel.TRACE.getLevel(), msg, args);
  }

  /**
   * Log a notification (at {@link MDSLogLevel#NOTIFICATION}).
   * @param key the message key
   * @param args the arguments of the message, or null
   */
  public static void notification(MDSMessageKey key, Object[] args)
  {
    log(MDSLogLevel.NOTIFICATION.getLevel(), key, args);
  }

  /**
   * Log a warning (at {@link MDSLogLevel#WARNING}).
   * @param key the message key
   * @param args the arguments of the message, or null
   */
  public static void warning(MDSExceptionKey key, Object[] args)
  {
    log(MDSLogLevel.WARNING.getLevel(), key, args);
  }

  /**
   * Log a keyed message at a level.
   * @param level the level
   * @param bundle the name of the message bundle (not read)
   * @param key the message key
   * @param args the arguments of the message, or null
   */
  public static void log(MDSLogLevel level, String bundle, MDSExceptionKey key, Object[] args)
  {
    log(level.getLevel(), key, args);
  }

  /**
   * Log that a method is throwing (or has caught) a throwable.
   * @param level the level
   * @param className the name of the class of the method
   * @param methodName the name of the method
   * @param t the throwable
   */
  public static void throwing(MDSLogLevel level, String className, String methodName,
                              Throwable t)
  {
    sLogger.logp(level.getLevel(), className, methodName, "THROW", t);
  }

  /**
   * Log a keyed message together with a throwable.
   * @param level the level
   * @param className the name of the class of the method
   * @param methodName the name of the method
   * @param bundle the name of the message bundle (not read)
   * @param key the message key
   * @param args the arguments of the message, or null
   * @param t the throwable
   */
  public static void logThrowable(MDSLogLevel level, String className, String methodName,
                                  String bundle, MDSMessageKey key, Object[] args, Throwable t)
  {
    if (sLogger.isLoggable(level.getLevel()))
    {
      sLogger.logp(level.getLevel(), className, methodName, format(key, args), t);
    }
  }

  /**
   * Log that a method returns (at FINER, as java.util.logging does).
   * @param className the name of the class of the method
   * @param methodName the name of the method
   */
  public static void exiting(String className, String methodName)
  {
    sLogger.exiting(className, methodName);
  }

  private static void log(Level level, Object key, Object[] args)
  {
    if (sLogger.isLoggable(level))
    {
      sLogger.log(level, format(key, args));
    }
  }

  /**
   * The plain text of a keyed message: the key, then the arguments if there are any.
   */
  private static String format(Object key, Object[] args)
  {
    if (args == null || args.length == 0)
    {
      return String.valueOf(key);
    }
    return key + " " + Arrays.deepToString(args);
  }

  private static final Logger sLogger = Logger.getLogger("oracle.mds");
}
