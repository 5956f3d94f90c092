package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

/**
 * A well formed reference of another kind than the one asked for: a relative
 * name or a bare local reference where an absolute name is needed, or a
 * package name where a document name is needed.
 */
public class InvalidReferenceTypeException extends ReferenceException
{
  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public InvalidReferenceTypeException(MDSExceptionKey key, Object... args)
  {
    super(key, args);
  }
}
