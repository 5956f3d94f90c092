package oracle.mds.internal.query;

import java.util.List;

import oracle.mds.core.MDSReference;
import oracle.mds.query.ReferenceFromCondition;

/**
 * Matches the objects (or their elements) that a given object, or a given
 * element of it, references.
 */
public class ReferenceFromConditionImpl extends ReferenceConditionImpl
  implements ReferenceFromCondition
{
  /**
   * Makes the condition.
   * @param reference the referencing object, with an element's local
   *        reference to follow only that element's references
   * @param roles role names a matching reference must carry, or null for any
   * @param toParentRole whether the roles are the referenced side's
   */
  public ReferenceFromConditionImpl(MDSReference reference, String[] roles,
                                    boolean toParentRole)
  {
    super(reference, roles, toParentRole);
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.REFERENCE_FROM_CONDITION;
  }

  /**
   * Records whether the referencing object has unsaved changes in the
   * query's session, so its references are read from the session.
   * @param changed whether it changed
   */
  public void setChildChanged(boolean changed)
  {
    mChildChanged = changed;
  }

  /**
   * @return whether the referencing object changed in the query's session
   */
  public boolean getChildChanged()
  {
    return mChildChanged;
  }

  /**
   * Keeps the references read from the referencing object during one execution.
   * @param parentRefs the referenced objects and elements, or null to clear them
   */
  public void setParentRefs(List<MDSReference> parentRefs)
  {
    mParentRefs = parentRefs;
  }

  /**
   * @return the references read from the referencing object, or null
   */
  public List<MDSReference> getParentRefs()
  {
    return mParentRefs;
  }

  /**
   * Keeps the referenced elements that matched during one execution.
   * @param elements the elements, or null to clear them
   */
  public void setMatchingElements(List<MDSReference> elements)
  {
    mMatchingElements = elements;
  }

  /**
   * Forgets the references a store searched in memory read for this
   * execution, so the next execution reads them again.
   */
  public void resetFileParentRefs()
  {
    mFileParentRefs = null;
  }

  /**
   * Keeps the references that a store searched in memory read.
   * @param refs pairs of the referencing element and the reference
   */
  void setFileParentRefs(List<Object[]> refs)
  {
    mFileParentRefs = refs;
  }

  /**
   * @return the references that a store searched in memory read, or null
   */
  List<Object[]> getFileParentRefs()
  {
    return mFileParentRefs;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitReference(this);
  }

  private boolean mChildChanged;
  private List<MDSReference> mParentRefs;
  private List<MDSReference> mMatchingElements;
  private List<Object[]> mFileParentRefs;
}
