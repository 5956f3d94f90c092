package oracle.mds.internal.query;

import java.util.Iterator;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementResult;
import oracle.mds.query.QueryItem;

/**
 * Lists the elements that match a condition, with the values of retrieved
 * attributes, optionally ordered by them.
 */
public class ElementQueryImpl extends QueryImpl
{
  ElementQueryImpl(MDSInstance mdsInstance, Condition condition)
  {
    super(mdsInstance, condition);
  }

  ElementQueryImpl(MDSSession mdsSession, Condition condition)
  {
    super(mdsSession, condition);
  }

  /**
   * Retrieves the value of an attribute with each result.
   * @param item the attribute
   */
  public void addRetrievedAttribute(QueryItem item)
  {
    addRetrievedItem(item);
  }

  /**
   * Orders the results by an attribute (retrieved too); later orderings
   * break ties of earlier ones.
   * @param item the attribute
   * @param ascending whether the order is ascending
   */
  public void addOrderBy(QueryItem item, boolean ascending)
  {
    addOrdering(item, ascending);
  }

  /**
   * Runs the listing.
   * @return the matching elements
   */
  @SuppressWarnings("unchecked")
  public Iterator<ElementResult> execute()
  {
    return listElements();
  }
}
