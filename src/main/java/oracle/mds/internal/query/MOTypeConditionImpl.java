package oracle.mds.internal.query;

import oracle.mds.query.MOTypeCondition;

/**
 * Matches a document whose root element has a given name.
 */
public class MOTypeConditionImpl extends ConditionImpl
  implements MOTypeCondition
{
  /**
   * Makes the condition.
   * @param namespace the root element's namespace; "" or null for any
   * @param name the root element's local name
   */
  public MOTypeConditionImpl(String namespace, String name)
  {
    mNamespace = namespace;
    mName = name;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.MOTYPE_CONDITION;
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
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitMOType(this);
  }

  @Override
  public String toString()
  {
    return "type " + mName;
  }

  private final String mNamespace;
  private final String mName;
}
