package oracle.mds.query;

/**
 * Matches a document whose root element has a given name.
 */
public interface MOTypeCondition extends Condition
{
  /**
   * @return the root element's local name
   */
  String getElementName();

  /**
   * @return the root element's namespace; "" or null for any
   */
  String getNamespace();
}
