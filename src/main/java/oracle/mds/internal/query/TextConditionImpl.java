package oracle.mds.internal.query;

import oracle.mds.query.TextCondition;

/**
 * Matches an element whose text, trimmed of white space, equals a value.
 */
public class TextConditionImpl extends ConditionImpl implements TextCondition
{
  /**
   * Makes the condition.
   * @param text the text
   */
  public TextConditionImpl(String text)
  {
    mText = text;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.TEXT_CONDITION;
  }

  @Override
  public String getTextValue()
  {
    return mText;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitText(this);
  }

  @Override
  public String toString()
  {
    return "text '" + mText + "'";
  }

  private final String mText;
}
