package oracle.mds.exception;

/**
 * Thrown when a namespace cannot be made from a name, for example a name that is not absolute.
 */
public class InvalidNamespaceException extends MDSException {

  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public InvalidNamespaceException(MDSExceptionKey key, Object... args) {
    super(key, args);
  }

  /**
   * Construct an exception with a cause, a key and the arguments of its message.
   * @param cause the cause, or null
   * @param key the message key
   * @param args the arguments of the message
   */
  public InvalidNamespaceException(Throwable cause, MDSExceptionKey key, Object... args) {
    super(cause, key, args);
  }
}
