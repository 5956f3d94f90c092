package oracle.mds.internal.persistence.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.persistence.MDSIOException;

/**
 * Access to one partition of the repository through one connection, in the caller's
 * transaction.
 */
public class BaseReposAccess implements BaseReposConstants
{
  /**
   * @param conn the connection
   * @param connMgr the manager that gave the connection
   * @param partitionID the partition's PARTITION_ID
   */
  public BaseReposAccess(Connection conn, ConnectionManager connMgr, int partitionID)
  {
    mConnection = conn;
    mConnectionManager = connMgr;
    mPartitionID = partitionID;
  }

  /**
   * Finds the current (not deleted) path of a document or package.
   * @param absName the absolute name, such as "/a/b.xml"
   * @param type DOCUMENT_TYPE or PACKAGE_TYPE
   * @return its PATH_DOCID, or DOC_ID_NONE (-1) if there is none
   * @throws MDSIOException on database errors
   */
  public long getDocumentID(String absName, String type) throws MDSIOException
  {
    List<BindVar> binds = BindVar.createList();
    binds.add(BindVar.getString(absName));
    binds.add(BindVar.getString(type));
    binds.add(BindVar.getInt(mPartitionID));
    return StatementRunner.executeQuery(mConnection, mConnectionManager, DOCUMENT_ID_QUERY, binds,
      new StatementRunner.ResultReader<Long>()
      {
        public Long read(ResultSet rs) throws SQLException
        {
          return rs.next() ? rs.getLong(1) : DOC_ID_NONE;
        }
      });
  }

  /**
   * @return the connection
   */
  public Connection getDBConnection()
  {
    return mConnection;
  }

  /**
   * @return the manager that gave the connection
   */
  public ConnectionManager getConnectionManager()
  {
    return mConnectionManager;
  }

  /**
   * @return the partition's PARTITION_ID
   */
  public int getPartitionID()
  {
    return mPartitionID;
  }

  private static final String DOCUMENT_ID_QUERY =
    "SELECT PATH_DOCID FROM MDS_PATHS WHERE PATH_FULLNAME = ? AND PATH_TYPE = ?" +
    " AND PATH_PARTITION_ID = ? AND PATH_HIGH_CN IS NULL";

  private final Connection mConnection;
  private final ConnectionManager mConnectionManager;
  private final int mPartitionID;
}
