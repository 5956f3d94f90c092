package oracle.mds.exception;

import java.util.Arrays;

/**
 * A checked exception of this library: a message key and its arguments.
 */
public class MDSException extends Exception {

  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSException(MDSExceptionKey key, Object... args) {
    this(null, key, args);
  }

  /**
   * Construct an exception with a cause, a key and the arguments of its message.
   * @param cause the cause, or null
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSException(Throwable cause, MDSExceptionKey key, Object... args) {
    super(formatMessage(key, args), cause);
    mKey = key;
    mArgs = args;
  }

  /**
   * @return the message key
   */
  public MDSExceptionKey getKey() {
    return mKey;
  }

  /**
   * @return the arguments of the message
   */
  public Object[] getArgs() {
    return mArgs;
  }

  /**
   * The plain text of a message: its key and arguments.
   */
  static String formatMessage(MDSExceptionKey key, Object[] args) {
    if (args == null || args.length == 0) {
      return String.valueOf(key);
    }
    return key + " " + Arrays.deepToString(args);
  }

  private final MDSExceptionKey mKey;
  private final Object[] mArgs;
}
