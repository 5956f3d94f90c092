package oracle.mds.internal.query;

import java.util.Collections;
import java.util.List;

import oracle.mds.mopart.MOPart;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;

/**
 * Evaluates a query's condition in memory, over the DOM of each document.
 */
public class DocumentResultsGenerator
{
  /**
   * Makes a generator.
   * @param query the query
   * @param isDocs whether documents (rather than elements) are listed
   */
  public DocumentResultsGenerator(QueryImpl query, boolean isDocs)
  {
    mQuery = query;
    mIsDocs = isDocs;
  }

  /**
   * Adds the results that one document gives.
   * @param part the document
   * @param results the list added to
   * @param guid the document's GUID, or null
   */
  public void searchDocument(MOPart part, List<QueryResult> results, MDSGUID guid)
  {
  }

  /**
   * Searches every document of a store.
   * @param connection the store's connection
   * @return the results
   */
  public QueryIterator searchStore(MetadataStoreConnection connection)
  {
    return null;
  }

  private final QueryImpl mQuery;
  private final boolean mIsDocs;
}
