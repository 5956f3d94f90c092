package oracle.mds.query;

/**
 * Matches an element with an attribute that compares with a value. The
 * comparators are "=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;", "&gt;=", "LIKE"
 * and "SHORTLIKE" ("%" and "_" wildcards), each optionally prefixed by "~"
 * for a case-insensitive comparison. Without a comparator, several string
 * values match any one of them.
 */
public interface AttributeCondition extends Condition
{
  /**
   * @return the attribute's local name
   */
  String getAttributeName();

  /**
   * @return the attribute's namespace; "" for none, null for any
   */
  String getNamespace();

  /**
   * @return the comparator, or null for a list of values
   */
  String getComparator();

  /**
   * @return the number compared with, or null for string values
   */
  Number getAttributeNumberValue();

  /**
   * @return the strings compared with, or null for a number value
   */
  String[] getAttributeStringValues();
}
