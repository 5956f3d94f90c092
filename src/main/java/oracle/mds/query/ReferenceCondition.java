package oracle.mds.query;

import oracle.mds.core.MDSReference;

/**
 * Matches through the references between documents.
 */
public interface ReferenceCondition extends Condition
{
  /**
   * @return the object (and element) referred to or from
   */
  MDSReference getReference();
}
