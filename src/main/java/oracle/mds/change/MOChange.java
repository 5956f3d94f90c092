package oracle.mds.change;

import java.util.Iterator;

import oracle.mds.core.MOReference;

/**
 * The unsaved changes that a session made to one MO.
 */
public interface MOChange
{
  /**
   * @return the changed MO
   */
  MOReference getMOReference();

  /**
   * @return the changes to each of the MO's parts
   */
  Iterator<MOPartChange> getAffectedParts();
}
