package oracle.mds.naming;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

/**
 * A name or reference that cannot be used: the common superclass of
 * {@link InvalidReferenceException} (a malformed name or reference) and
 * {@link InvalidReferenceTypeException} (a well formed reference of another
 * kind than the one asked for).
 */
public class ReferenceException extends MDSException
{
  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public ReferenceException(MDSExceptionKey key, Object... args)
  {
    super(key, args);
  }

  /**
   * @return the text of the message: its key and arguments.
   */
  public String getErrorMessage()
  {
    return getMessage();
  }
}
