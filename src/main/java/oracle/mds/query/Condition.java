package oracle.mds.query;

/**
 * A query condition: a single test (its {@link ConditionType}) or two
 * conditions joined by "AND" or "OR" ({@link #getLogical()}).
 */
public interface Condition
{
  /**
   * The kinds of single conditions.
   */
  enum ConditionType
  {
    /** An attribute of an element compares with a value. */
    ATTRIBUTE_CONDITION,
    /** The document's root element has a given name. */
    MOTYPE_CONDITION,
    /** The document has an element of a given name (and subcondition). */
    ELEMENT_CONDITION,
    /** The document's name or package matches. */
    NAME_CONDITION,
    /** An extended metadata property has a given value. */
    MDX_CONDITION,
    /** An extended metadata property is absent. */
    MDX_NULL_CONDITION,
    /** The document references a given object. */
    REFERENCE_TO_CONDITION,
    /** The document is referenced from a given object. */
    REFERENCE_FROM_CONDITION,
    /** An element's text equals a value. */
    TEXT_CONDITION
  }

  /**
   * Returns the kind of a single condition.
   * @return the kind, or null for two joined conditions
   */
  ConditionType getConditionType();

  /**
   * Returns the operator joining two conditions.
   * @return "AND", "OR", or null for a single condition
   */
  String getLogical();

  /**
   * Returns the first of two joined conditions.
   * @return the first condition, or null for a single condition
   */
  Condition getFirstCondition();

  /**
   * Returns the second of two joined conditions.
   * @return the second condition, or null for a single condition
   */
  Condition getSecondCondition();

  /**
   * Joins this condition and another with AND.
   * @param other the other condition
   * @return the joined condition
   */
  Condition and(Condition other);

  /**
   * Joins this condition and another with OR.
   * @param other the other condition
   * @return the joined condition
   */
  Condition or(Condition other);
}
