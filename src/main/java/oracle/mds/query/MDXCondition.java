package oracle.mds.query;

/**
 * Matches a document whose extended metadata (MDX) document sets a
 * property to a value (or, for {@link Condition.ConditionType#MDX_NULL_CONDITION},
 * leaves it unset).
 */
public interface MDXCondition extends Condition
{
  /**
   * @return the property's local name
   */
  String getPredicateName();

  /**
   * @return the property's namespace; "" for none, null for any
   */
  String getPredicateNamespace();

  /**
   * @return the value, or null for any value
   */
  String getValue();

  /**
   * @return whether the value compares ignoring case
   */
  boolean isCaseInsensitive();
}
