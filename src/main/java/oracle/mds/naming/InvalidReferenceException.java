package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

/**
 * A malformed name or reference: null or empty, an empty or "." or ".."
 * segment, or a character that names and references may not hold.
 */
public class InvalidReferenceException extends ReferenceException
{
  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public InvalidReferenceException(MDSExceptionKey key, Object... args)
  {
    super(key, args);
  }
}
