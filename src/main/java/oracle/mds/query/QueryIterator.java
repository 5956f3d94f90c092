package oracle.mds.query;

import java.util.List;

/**
 * The results of one query on one store, fetched in batches.
 */
public interface QueryIterator
{
  /**
   * Returns up to the given number of further results; fewer only when the
   * results have run out (the iterator then closes itself).
   * @param arraySize the number of results wanted
   * @return the results
   */
  List<QueryResult> fetch(int arraySize);

  /**
   * Releases what the iterator holds; later fetches return nothing.
   */
  void close();
}
