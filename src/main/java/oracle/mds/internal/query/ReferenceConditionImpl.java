package oracle.mds.internal.query;

import java.util.Arrays;

import oracle.mds.core.MDSReference;
import oracle.mds.query.ReferenceCondition;

/**
 * The reference and the role filter shared by the reference conditions.
 */
public abstract class ReferenceConditionImpl extends ConditionImpl
  implements ReferenceCondition
{
  /**
   * Makes the condition.
   * @param reference the object, and optionally its element, referred to or from
   * @param roles role names a matching reference must carry (any one), or null for any
   * @param toParentRole whether the roles are those of the referenced (parent)
   *        side as seen from the referencing (child) side, rather than the
   *        child's roles as seen from the parent
   */
  protected ReferenceConditionImpl(MDSReference reference, String[] roles,
                                   boolean toParentRole)
  {
    mReference = reference;
    mRoles = roles;
    mToParentRole = toParentRole;
  }

  @Override
  public MDSReference getReference()
  {
    return mReference;
  }

  /**
   * @return the role names a matching reference must carry, or null for any
   */
  public String[] getRoles()
  {
    return mRoles;
  }

  /**
   * @return whether the roles are the parent's roles as seen from the child
   */
  public boolean isToParentRole()
  {
    return mToParentRole;
  }

  @Override
  public String toString()
  {
    return getConditionType() + " " + mReference +
      (mRoles == null ? "" : " " + Arrays.toString(mRoles));
  }

  private final MDSReference mReference;
  private final String[] mRoles;
  private final boolean mToParentRole;
}
