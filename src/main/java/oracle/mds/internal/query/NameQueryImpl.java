/*
 * Lists document names: the inherited document listing runs with the names flag set, and its
 * result iterator is wrapped so each step yields only the resource name of the next result.
 */
package oracle.mds.internal.query;

import java.util.Iterator;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.naming.ResourceName;
import oracle.mds.query.Condition;
import oracle.mds.query.QueryResult;

/**
 * Lists the names of the documents that match a condition.
 */
public class NameQueryImpl extends QueryImpl
{
  NameQueryImpl(MDSInstance mdsInstance, Condition condition)
  {
    super(mdsInstance, condition);
    // Both constructors set the flag, so a query of this class lists names whether it is made from
    // an instance or a session.
    setIsListNames(true);
  }

  NameQueryImpl(MDSSession mdsSession, Condition condition)
  {
    super(mdsSession, condition);
    setIsListNames(true);
  }

  /**
   * Runs the listing.
   * @return the names of the matching documents
   */
  public Iterator<ResourceName> execute()
  {
    @SuppressWarnings("unchecked")
    final Iterator<QueryResult> results = listDocuments();
    return new Iterator<ResourceName>()
    {
      @Override
      public boolean hasNext()
      {
        return results.hasNext();
      }

      @Override
      public ResourceName next()
      {
        // Delegates to the wrapped iterator, so running out of results behaves just as it does
        // there.
        return results.next().getResourceName();
      }
    };
  }
}
