package oracle.mds.change;

import oracle.mds.mopart.MOPart;

/**
 * The unsaved change that a session made to one part of an MO.
 */
public interface MOPartChange
{
  /**
   * @return whether the part was created, updated or deleted
   */
  ChangeType getChangeType();

  /**
   * @return the part, with its changed content
   */
  MOPart getMOPart();
}
