package oracle.mds.query;

/**
 * Matches an element whose text, trimmed of white space, equals a value.
 */
public interface TextCondition extends Condition
{
  /**
   * @return the text
   */
  String getTextValue();
}
