package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

/**
 * The id of a node within a document, such as "f1": a local reference of
 * kind {@link LocalReference#ID}. An id holds no white space, control
 * character, nor any of <code>/ [ ] @ : # { } ' " &lt; &gt; &amp; \</code>.
 */
public class Id extends LocalReference
{
  /**
   * Creates an id.
   * @param id the id
   * @return the id
   * @throws InvalidReferenceException if the id is null, empty or holds a
   *         character that ids may not hold
   */
  public static Id create(String id)
    throws InvalidReferenceException
  {
    if (!isValidId(id))
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_ID, id);
    }
    return new Id(id);
  }

  /**
   * @param id an id, already checked
   */
  Id(String id)
  {
    super(id, ID);
  }

  /**
   * @return the id.
   */
  public String getId()
  {
    return getLocalReferenceValue();
  }
}
