package oracle.mds.internal.query;

import java.util.List;

import oracle.mds.query.Condition;
import oracle.mds.query.ElementCondition;

/**
 * Matches an element of a given name whose attributes and text match a
 * subcondition.
 */
public class ElementConditionImpl extends ConditionImpl
  implements ElementCondition
{
  /**
   * Makes the condition.
   * @param namespace the element's namespace; "" for none, null for any
   * @param name the element's local name, or null for any element
   * @param subcondition attribute and text conditions joined by AND/OR that
   *        the element itself must match, or null
   */
  public ElementConditionImpl(String namespace, String name,
                              Condition subcondition)
  {
    mNamespace = namespace;
    mName = name;
    mSubcondition = (ConditionImpl) subcondition;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.ELEMENT_CONDITION;
  }

  @Override
  public String getElementName()
  {
    return mName;
  }

  @Override
  public String getNamespace()
  {
    return mNamespace;
  }

  @Override
  public ConditionImpl getSubcondition()
  {
    return mSubcondition;
  }

  @Override
  void addNodes(List<ConditionImpl> queue)
  {
    super.addNodes(queue);
    if (mSubcondition != null)
    {
      mSubcondition.addNodes(queue);
    }
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitElement(this);
  }

  @Override
  public String toString()
  {
    return "<" + mName + (mSubcondition == null ? "" : " " + mSubcondition) + ">";
  }

  private final String mNamespace;
  private final String mName;
  private final ConditionImpl mSubcondition;
}
