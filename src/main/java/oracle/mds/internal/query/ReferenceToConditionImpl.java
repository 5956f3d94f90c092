package oracle.mds.internal.query;

import java.util.List;

import oracle.mds.core.MDSReference;
import oracle.mds.query.ReferenceToCondition;

/**
 * Matches the elements (or documents) that reference a given object, or a
 * given element of it.
 */
public class ReferenceToConditionImpl extends ReferenceConditionImpl
  implements ReferenceToCondition
{
  /**
   * Makes the condition.
   * @param reference the object referred to, with an element's local
   *        reference to match only references to that element
   * @param roles role names a matching reference must carry, or null for any
   * @param toParentRole whether the roles are the referenced side's
   */
  public ReferenceToConditionImpl(MDSReference reference, String[] roles,
                                  boolean toParentRole)
  {
    super(reference, roles, toParentRole);
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.REFERENCE_TO_CONDITION;
  }

  /**
   * Keeps the referencing documents found without type information during
   * one execution.
   * @param children the references, or null to clear them
   */
  public void setUntypedChildren(List<MDSReference> children)
  {
    mUntypedChildren = children;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitReference(this);
  }

  private List<MDSReference> mUntypedChildren;
}
