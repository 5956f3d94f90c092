package oracle.mds.internal.persistence.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * A connection to a database store: one JDBC connection from the store's
 * connection manager, taken on first use and given back by {@link #close()},
 * to one partition of the repository. Documents are not read or written
 * through it (that is not part of this library); it serves the store's
 * change detection.
 */
public class DBMSConnection extends MetadataStoreConnection
  implements BaseReposConstants
{
  /**
   * @param store the store
   * @param connMgr the store's connection manager
   * @param partitionName the name of the store's partition
   */
  public DBMSConnection(MetadataStore store, ConnectionManager connMgr,
                        String partitionName)
  {
    super(store);
    mConnectionManager = connMgr;
    mPartitionName = partitionName;
  }

  /**
   * Return the JDBC connection of this connection, taking one from the
   * connection manager on first use (auto-commit off).
   * @return the JDBC connection
   * @throws MDSRuntimeException holding the MDSIOException if no connection
   *         can be had
   */
  public synchronized Connection getOrCreateDBConnection()
  {
    if (mConnection == null)
    {
      try
      {
        mConnection = mConnectionManager.getConnection();
      }
      catch (MDSIOException e)
      {
        throw new MDSRuntimeException(e);
      }
    }
    return mConnection;
  }

  /**
   * @return the store's connection manager
   */
  public ConnectionManager getConnectionManager()
  {
    return mConnectionManager;
  }

  /**
   * Find the id of the store's partition, once per connection.
   * @return the PARTITION_ID of the store's partition
   * @throws MDSIOException DBSTORE_PARTITION_NOT_EXIST if the repository has
   *         no partition of that name, or on database errors
   */
  public synchronized int getPartitionID() throws MDSIOException
  {
    if (mPartitionID == null)
    {
      List<BindVar> binds = BindVar.createList();
      binds.add(BindVar.getString(mPartitionName));
      mPartitionID = StatementRunner.executeQuery(getOrCreateDBConnection(),
        mConnectionManager, PARTITION_ID_QUERY, binds,
        new StatementRunner.ResultReader<Integer>()
        {
          public Integer read(ResultSet rs) throws SQLException
          {
            return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
          }
        });
      if (mPartitionID == null)
      {
        throw new MDSIOException(MDSExceptionKey.DBSTORE_PARTITION_NOT_EXIST,
                                 mPartitionName);
      }
    }
    return mPartitionID.intValue();
  }

  /**
   * Give the JDBC connection, if one was taken, back to the connection
   * manager (work not committed is rolled back by the close).
   * @throws MDSRuntimeException holding the MDSIOException if the close
   *         fails
   */
  @Override
  public synchronized void close()
  {
    Connection conn = mConnection;
    mConnection = null;
    mPartitionID = null;
    if (conn != null)
    {
      try
      {
        mConnectionManager.closeConnection(conn);
      }
      catch (MDSIOException e)
      {
        throw new MDSRuntimeException(e);
      }
    }
  }

  /**
   * Not supported: documents are not read out of the database.
   * @throws MDSIOException DBSTORE_UNSUPPORTED_OP always
   */
  @Override
  public PDocument getDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    throw unsupported("getDocument");
  }

  /**
   * Not supported: documents are not read out of the database.
   * @throws MDSIOException DBSTORE_UNSUPPORTED_OP always
   */
  @Override
  public List<DocumentName> listDocuments(PContext pContext, String packagePath)
    throws MDSIOException
  {
    throw unsupported("listDocuments");
  }

  /**
   * Not supported: documents are not written into the database.
   * @throws MDSIOException DBSTORE_UNSUPPORTED_OP always
   */
  @Override
  public PDocument createDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    throw unsupported("createDocument");
  }

  /**
   * Not supported: documents are not written into the database.
   * @throws MDSIOException DBSTORE_UNSUPPORTED_OP always
   */
  @Override
  public PDocument updateDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    throw unsupported("updateDocument");
  }

  /**
   * Not supported: documents are not written into the database.
   * @throws MDSIOException DBSTORE_UNSUPPORTED_OP always
   */
  @Override
  public void deleteDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    throw unsupported("deleteDocument");
  }

  private static MDSIOException unsupported(String operation)
  {
    return new MDSIOException(MDSExceptionKey.DBSTORE_UNSUPPORTED_OP, operation);
  }

  private static final String PARTITION_ID_QUERY =
    "SELECT PARTITION_ID FROM MDS_PARTITIONS WHERE PARTITION_NAME = ?";

  private final ConnectionManager mConnectionManager;
  private final String mPartitionName;
  private Connection mConnection;
  private Integer mPartitionID;
}
