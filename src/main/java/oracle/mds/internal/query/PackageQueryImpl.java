package oracle.mds.internal.query;

import java.util.Iterator;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.query.Condition;
import oracle.mds.query.QueryResult;

/**
 * Lists the documents that match a condition together with the packages
 * that the condition's name condition reaches.
 */
public class PackageQueryImpl extends DocumentQueryImpl
{
  PackageQueryImpl(MDSInstance mdsInstance, Condition condition)
  {
    super(mdsInstance, condition);
  }

  PackageQueryImpl(MDSSession mdsSession, Condition condition)
  {
    super(mdsSession, condition);
  }

  /**
   * Runs the listing.
   * @return the matching documents and packages (type "PACKAGE")
   */
  @Override
  @SuppressWarnings("unchecked")
  public Iterator<QueryResult> execute()
  {
    return listPackageContents();
  }
}
