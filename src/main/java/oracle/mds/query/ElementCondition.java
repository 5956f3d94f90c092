package oracle.mds.query;

/**
 * Matches an element of a given name whose attributes and text match a
 * subcondition.
 */
public interface ElementCondition extends Condition
{
  /**
   * @return the element's local name, or null for any element
   */
  String getElementName();

  /**
   * @return the element's namespace; "" for none, null for any
   */
  String getNamespace();

  /**
   * @return the condition the element itself must match, or null
   */
  Condition getSubcondition();
}
