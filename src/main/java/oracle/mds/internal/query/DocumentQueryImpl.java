package oracle.mds.internal.query;

import java.util.Iterator;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.Predicate;
import oracle.mds.query.Condition;
import oracle.mds.query.QueryResult;

/**
 * Lists the documents that match a condition.
 */
public class DocumentQueryImpl extends QueryImpl
{
  DocumentQueryImpl(MDSInstance mdsInstance, Condition condition)
  {
    super(mdsInstance, condition);
  }

  DocumentQueryImpl(MDSSession mdsSession, Condition condition)
  {
    super(mdsSession, condition);
  }

  /**
   * Retrieves the values of an extended metadata property with each result.
   * @param predicate the property
   */
  public void addRetrievedPredicate(Predicate predicate)
  {
    addRetrievedItem(predicate);
  }

  /**
   * Sets whether customization, translation and extended metadata documents
   * are listed too (by default only base documents are).
   * @param allDocTypes true to list every document
   */
  public void setAllDocumentTypes(boolean allDocTypes)
  {
    queryAllDocumentTypes(allDocTypes);
  }

  /**
   * Runs the listing.
   * @return the matching documents
   */
  @SuppressWarnings("unchecked")
  public Iterator<QueryResult> execute()
  {
    return listDocuments();
  }
}
