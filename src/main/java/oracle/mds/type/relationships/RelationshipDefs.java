package oracle.mds.type.relationships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A one-pass iteration over relationship definitions.
 */
public class RelationshipDefs
{
  /** An iteration over no definitions. */
  public static final RelationshipDefs EMPTY_REL_DEFS =
    new RelationshipDefs(Collections.<RelationshipDef>emptyList());

  /**
   * @param defs the definitions to iterate over; the list is copied
   */
  public RelationshipDefs(List<RelationshipDef> defs)
  {
    mDefs = new ArrayList<RelationshipDef>(defs);
  }

  /**
   * @return true if next() has another definition
   */
  public boolean hasNext()
  {
    return mNext < mDefs.size();
  }

  /**
   * @return the next definition
   * @throws NoSuchElementException when there is none
   */
  public RelationshipDef next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    return mDefs.get(mNext++);
  }

  private final List<RelationshipDef> mDefs;
  private int                         mNext;
}
