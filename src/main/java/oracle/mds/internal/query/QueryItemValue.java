package oracle.mds.internal.query;

import oracle.mds.query.QueryItem;

/**
 * The value that a retrieved item has on one result element.
 */
public class QueryItemValue
{
  /**
   * Makes the pair.
   * @param item the retrieved item
   * @param value its value, or null if the element lacks it
   */
  public QueryItemValue(QueryItem item, String value)
  {
    mItem = item;
    mValue = value;
  }

  /**
   * @return the retrieved item
   */
  public QueryItem getQueryItem()
  {
    return mItem;
  }

  /**
   * @return the value, or null if the element lacks it
   */
  public String getValue()
  {
    return mValue;
  }

  private final QueryItem mItem;
  private final String mValue;
}
