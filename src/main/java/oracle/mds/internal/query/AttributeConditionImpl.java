package oracle.mds.internal.query;

import java.util.Arrays;
import java.util.List;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.query.AttributeCondition;

/**
 * Matches an element with an attribute that compares with a value.
 */
public class AttributeConditionImpl extends ConditionImpl
  implements AttributeCondition
{
  /**
   * Compares the attribute with a string.
   * @param namespace the attribute's namespace; "" for none, null for any
   * @param name the attribute's local name
   * @param comparator one of "=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;",
   *        "&gt;=", "LIKE", "SHORTLIKE", each optionally prefixed by "~"
   * @param value the value
   * @throws MDSRuntimeException for another comparator
   */
  public AttributeConditionImpl(String namespace, String name,
                                String comparator, String value)
  {
    this(namespace, name, comparator, null, new String[] { value });
  }

  /**
   * Compares the attribute's numeric value with a number.
   * @param namespace the attribute's namespace; "" for none, null for any
   * @param name the attribute's local name
   * @param comparator one of "=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;", "&gt;="
   * @param value the number
   * @throws MDSRuntimeException for another comparator
   */
  public AttributeConditionImpl(String namespace, String name,
                                String comparator, Number value)
  {
    this(namespace, name, comparator, value, null);
  }

  /**
   * Matches an attribute equal to any of the values.
   * @param namespace the attribute's namespace; "" for none, null for any
   * @param name the attribute's local name
   * @param values the values
   */
  public AttributeConditionImpl(String namespace, String name, String[] values)
  {
    this(namespace, name, null, null, values);
  }

  private AttributeConditionImpl(String namespace, String name,
                                 String comparator, Number number,
                                 String[] values)
  {
    if ((comparator != null || number != null) &&
        !(number == null ? STRING_COMPARATORS : NUMBER_COMPARATORS).contains(comparator))
    {
      throw new MDSRuntimeException(MDSExceptionKey.QAPI_UNSUPPORTED_OP, comparator);
    }
    mNamespace = namespace;
    mName = name;
    mComparator = comparator;
    mNumber = number;
    mValues = values;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.ATTRIBUTE_CONDITION;
  }

  @Override
  public String getAttributeName()
  {
    return mName;
  }

  @Override
  public String getNamespace()
  {
    return mNamespace;
  }

  @Override
  public String getComparator()
  {
    return mComparator;
  }

  @Override
  public Number getAttributeNumberValue()
  {
    return mNumber;
  }

  @Override
  public String[] getAttributeStringValues()
  {
    return mValues;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitAttribute(this);
  }

  @Override
  public String toString()
  {
    return "@" + mName + " " + (mComparator == null ? "IN" : mComparator) + " " +
      (mNumber != null ? mNumber : Arrays.toString(mValues));
  }

  private static final List<String> NUMBER_COMPARATORS =
    Arrays.asList("=", "<>", "<", "<=", ">", ">=");
  private static final List<String> STRING_COMPARATORS =
    Arrays.asList("=", "<>", "<", "<=", ">", ">=", "LIKE", "SHORTLIKE",
                  "~=", "~<>", "~<", "~<=", "~>", "~>=", "~LIKE", "~SHORTLIKE");

  private final String mNamespace;
  private final String mName;
  private final String mComparator;
  private final Number mNumber;
  private final String[] mValues;
}
