package oracle.mds.internal.query;

import oracle.mds.query.QueryItem;

/**
 * A retrieved item that results are ordered by, ascending or descending.
 * It equals a plain {@link QueryItem} of the same namespace and name.
 */
public class OrderByItem extends QueryItem
{
  /**
   * Makes the ordering.
   * @param item the item ordered by
   * @param ascending whether the order is ascending
   */
  public OrderByItem(QueryItem item, boolean ascending)
  {
    super(item.getNamespace(), item.getItemName());
    mAscending = ascending;
  }

  /**
   * @return whether the order is ascending
   */
  public boolean isAscending()
  {
    return mAscending;
  }

  private final boolean mAscending;
}
