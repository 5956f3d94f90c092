package oracle.mds.exception;

/**
 * An unchecked exception of this library: a message key and its arguments.
 */
public class MDSRuntimeException extends RuntimeException {

  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSRuntimeException(MDSExceptionKey key, Object... args) {
    this(null, key, args);
  }

  /**
   * Construct an exception with a cause, a key and the arguments of its message.
   * @param cause the cause, or null
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSRuntimeException(Throwable cause, MDSExceptionKey key, Object... args) {
    super(MDSException.formatMessage(key, args), cause);
    mKey = key;
  }

  /**
   * Wrap another exception; an {@link MDSException}'s key is kept.
   * @param cause the exception wrapped
   */
  public MDSRuntimeException(Throwable cause) {
    super(cause);
    mKey = (cause instanceof MDSException) ? ((MDSException)cause).getKey() : null;
  }

  /**
   * @return the message key, or null when a plain exception is wrapped
   */
  public MDSExceptionKey getKey() {
    return mKey;
  }

  private final MDSExceptionKey mKey;
}
