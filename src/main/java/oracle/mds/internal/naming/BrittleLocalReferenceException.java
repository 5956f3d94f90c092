package oracle.mds.internal.naming;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

/**
 * A change rests on a positional (brittle) local reference and brittle references are not
 * allowed.
 */
public class BrittleLocalReferenceException extends MDSException
{
  /**
   * @param references the brittle references, as text
   */
  public BrittleLocalReferenceException(String references)
  {
    super(MDSExceptionKey.BRITTLE_LOCALREF, references);
  }
}
