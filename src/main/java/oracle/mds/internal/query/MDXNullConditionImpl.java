package oracle.mds.internal.query;

import oracle.mds.core.Predicate;

/**
 * Matches a document whose extended metadata document sets a property on
 * no element.
 */
public class MDXNullConditionImpl extends MDXConditionImpl
{
  /**
   * Makes the condition.
   * @param predicate the property
   */
  public MDXNullConditionImpl(Predicate predicate)
  {
    super(predicate, null, false);
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.MDX_NULL_CONDITION;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitMDXNull(this);
  }

  @Override
  public String toString()
  {
    return "no mdx " + getPredicate();
  }
}
