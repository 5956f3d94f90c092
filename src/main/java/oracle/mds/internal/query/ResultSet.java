package oracle.mds.internal.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import oracle.mds.naming.DocumentName;
import oracle.mds.query.ElementResult;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;

/**
 * The results of one listing: the results of each store query in turn,
 * fetched a batch at a time, or all of them sorted when the listing has an
 * ordering. Store results of documents that the session changed are left
 * out, and the session's own results are added.
 */
public class ResultSet implements Iterator<QueryResult>
{
  /**
   * Makes an empty result set.
   * @param arraySize the number of results fetched from a store at a time;
   *        0 for the default
   * @param orderByItems the ordering, or null
   * @param isDocQuery whether the listing is of documents, so a document
   *        result found twice (a sandbox pass and a mainline pass) is given once
   */
  ResultSet(int arraySize, List<OrderByItem> orderByItems, boolean isDocQuery)
  {
    mArraySize = (arraySize > 0) ? arraySize : DEFAULT_ARRAY_SIZE;
    mOrderBy = (orderByItems == null) ? Collections.<OrderByItem>emptyList() :
      new ArrayList<OrderByItem>(orderByItems);
    mIsDocQuery = isDocQuery;
  }

  /**
   * Adds the results of a store query after those already added.
   * @param queryIterator the store query
   */
  void addStoreQuery(QueryIterator queryIterator)
  {
    mStoreQueries.add(queryIterator);
  }

  /**
   * @return the store queries, to close them
   */
  List<QueryIterator> getStoreQueries()
  {
    return mStoreQueries;
  }

  /**
   * @param execNumber the query's execution number, for tracing
   */
  void setExecNumber(int execNumber)
  {
    mExecNumber = execNumber;
  }

  /**
   * @param docNames the documents the session changed, whose store results are left out
   */
  void setUpdatedDocNames(Set<DocumentName> docNames)
  {
    mUpdatedDocNames = docNames;
  }

  /**
   * @param results the results found in the session's changed documents
   */
  void setUpdatedResults(List<QueryResult> results)
  {
    mUpdatedResults = results;
  }

  @Override
  public boolean hasNext()
  {
    while (mBuffer.isEmpty() && !mDone)
    {
      fill();
    }
    return !mBuffer.isEmpty();
  }

  @Override
  public QueryResult next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    return mBuffer.removeFirst();
  }

  /**
   * Fetches the next batch (or, when ordered, everything) into the buffer.
   */
  private void fill()
  {
    if (!mOrderBy.isEmpty())
    {
      for (QueryIterator qi : mStoreQueries)
      {
        List<QueryResult> batch;
        do
        {
          batch = qi.fetch(mArraySize);
          addAll(batch, true);
        }
        while (batch.size() >= mArraySize);
      }
      addAll(mUpdatedResults, false);
      Collections.sort(mBuffer, new ResultComparator());
      mDone = true;
    }
    else if (mCurrent < mStoreQueries.size())
    {
      List<QueryResult> batch = mStoreQueries.get(mCurrent).fetch(mArraySize);
      if (batch.size() < mArraySize)
      {
        mCurrent++;
      }
      addAll(batch, true);
    }
    else
    {
      addAll(mUpdatedResults, false);
      mDone = true;
    }
  }

  private void addAll(List<QueryResult> results, boolean fromStore)
  {
    if (results == null)
    {
      return;
    }
    for (QueryResult result : results)
    {
      if (fromStore && mUpdatedDocNames != null &&
          mUpdatedDocNames.contains(result.getResourceName()))
      {
        continue;
      }
      if (mIsDocQuery && !(result instanceof ElementResult) &&
          !mSeen.add(result.toString() + " " + result.getRole()))
      {
        continue;
      }
      mBuffer.add(result);
    }
  }

  /**
   * Orders element results by the values of the ordering items, a missing
   * value last.
   */
  private class ResultComparator implements Comparator<QueryResult>
  {
    @Override
    public int compare(QueryResult r1, QueryResult r2)
    {
      for (OrderByItem item : mOrderBy)
      {
        String v1 = (r1 instanceof ElementResult) ? ((ElementResult) r1).getValue(item) : null;
        String v2 = (r2 instanceof ElementResult) ? ((ElementResult) r2).getValue(item) : null;
        int cmp = (v1 == null) ? (v2 == null ? 0 : 1) : (v2 == null ? -1 :
          (item.isAscending() ? v1.compareTo(v2) : v2.compareTo(v1)));
        if (cmp != 0)
        {
          return cmp;
        }
      }
      return 0;
    }
  }

  /** The array size used when none was set. */
  private static final int DEFAULT_ARRAY_SIZE = 50;

  private final int mArraySize;
  private final List<OrderByItem> mOrderBy;
  private final boolean mIsDocQuery;
  private final List<QueryIterator> mStoreQueries = new ArrayList<QueryIterator>();
  private final LinkedList<QueryResult> mBuffer = new LinkedList<QueryResult>();
  private final Set<String> mSeen = new HashSet<String>();
  private Set<DocumentName> mUpdatedDocNames;
  private List<QueryResult> mUpdatedResults;
  private int mCurrent;
  private int mExecNumber;
  private boolean mDone;
}
