package oracle.mds.internal.query;

import oracle.mds.core.Predicate;
import oracle.mds.query.MDXCondition;

/**
 * Matches a document whose extended metadata document sets a property
 * (on any element) to a value.
 */
public class MDXConditionImpl extends ConditionImpl implements MDXCondition
{
  /**
   * Makes the condition.
   * @param predicate the property
   * @param value the value, or null for any value
   * @param caseInsensitive whether the value compares ignoring case
   */
  public MDXConditionImpl(Predicate predicate, String value,
                          boolean caseInsensitive)
  {
    mPredicate = predicate;
    mValue = value;
    mCaseInsensitive = caseInsensitive;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.MDX_CONDITION;
  }

  @Override
  public String getPredicateName()
  {
    return mPredicate.getQName().getLocalPart();
  }

  @Override
  public String getPredicateNamespace()
  {
    return mPredicate.getQName().getNamespaceURI();
  }

  @Override
  public String getValue()
  {
    return mValue;
  }

  @Override
  public boolean isCaseInsensitive()
  {
    return mCaseInsensitive;
  }

  /**
   * @return the property
   */
  public Predicate getPredicate()
  {
    return mPredicate;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitMDX(this);
  }

  @Override
  public String toString()
  {
    return "mdx " + mPredicate + (mValue == null ? "" : "='" + mValue + "'");
  }

  private final Predicate mPredicate;
  private final String mValue;
  private final boolean mCaseInsensitive;
}
