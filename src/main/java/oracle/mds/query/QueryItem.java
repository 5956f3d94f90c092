package oracle.mds.query;

/**
 * An attribute whose value an element listing retrieves (and may order by).
 * Two items are equal when their namespaces and names are.
 */
public class QueryItem
{
  /**
   * Makes an item.
   * @param namespace the attribute's namespace; "" for none, null for any
   * @param itemName the attribute's local name
   */
  public QueryItem(String namespace, String itemName)
  {
    mNamespace = namespace;
    mItemName = itemName;
  }

  /**
   * @return the attribute's namespace; "" for none, null for any
   */
  public String getNamespace()
  {
    return mNamespace;
  }

  /**
   * @return the attribute's local name
   */
  public String getItemName()
  {
    return mItemName;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof QueryItem))
    {
      return false;
    }
    QueryItem qi = (QueryItem) other;
    return mItemName.equals(qi.mItemName) &&
      (mNamespace == null ? qi.mNamespace == null : mNamespace.equals(qi.mNamespace));
  }

  @Override
  public int hashCode()
  {
    return mItemName.hashCode();
  }

  private final String mNamespace;
  private final String mItemName;
}
