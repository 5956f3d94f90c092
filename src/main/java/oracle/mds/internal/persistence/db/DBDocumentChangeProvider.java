package oracle.mds.internal.persistence.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.mds.change.ChangeType;
import oracle.mds.change.DocumentChange;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.DocumentChangeProvider;
import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreConnection;

/**
 * Finds the documents of a database store's partition that changed since it
 * was last asked. Every commit to a partition adds a row to MDS_TRANSACTIONS
 * with a new change number (CN); the rows of MDS_PATHS that the commit wrote
 * have that CN as their PATH_LOW_CN (with PATH_OPERATION telling create,
 * update, rename or delete), and the rows it replaced or deleted have it as
 * their PATH_HIGH_CN. The provider keeps the highest CN it has seen; the
 * first call only reads it, so the changes committed before are not given.
 * A provider serves the connections of one partition.
 */
public class DBDocumentChangeProvider
  implements DocumentChangeProvider, BaseReposConstants
{
  /**
   * Create a provider that has seen no change number yet.
   */
  public DBDocumentChangeProvider()
  {
  }

  /**
   * Return the documents changed by the commits to the connection's
   * partition since the last call.
   * @param connection a <code>DBMSConnection</code>, which stays open
   * @return the changes, commit by commit; empty on the first call
   * @throws MDSIOException on database errors
   */
  public List<DocumentChange> getChanges(MetadataStoreConnection connection)
    throws MDSIOException
  {
    DBMSConnection dbConnection = (DBMSConnection)connection;
    Connection conn = dbConnection.getOrCreateDBConnection();
    ConnectionManager connMgr = dbConnection.getConnectionManager();
    int partitionID = dbConnection.getPartitionID();

    List<BindVar> binds = BindVar.createList();
    binds.add(BindVar.getInt(partitionID));
    long maxCN = StatementRunner.executeQuery(conn, connMgr, MAX_CN_QUERY, binds,
      new StatementRunner.ResultReader<Long>()
      {
        public Long read(ResultSet rs) throws SQLException
        {
          // MAX gives one row, NULL (read as 0) when there is no commit yet
          rs.next();
          return rs.getLong(1);
        }
      });

    List<DocumentChange> changes = new ArrayList<DocumentChange>();
    if (mLastCN < 0 || maxCN <= mLastCN)
    {
      mLastCN = Math.max(mLastCN, maxCN);
      return changes;
    }

    binds = BindVar.createList();
    binds.add(BindVar.getInt(partitionID));
    binds.add(BindVar.getLong(mLastCN));
    binds.add(BindVar.getLong(maxCN));
    binds.add(BindVar.getString(DOCUMENT_TYPE));
    List<Object[]> rows = StatementRunner.executeQuery(conn, connMgr, CHANGES_QUERY, binds,
      new StatementRunner.ResultReader<List<Object[]>>()
      {
        public List<Object[]> read(ResultSet rs) throws SQLException
        {
          List<Object[]> list = new ArrayList<Object[]>();
          while (rs.next())
          {
            long cn = rs.getLong(1);
            String name = rs.getString(2);
            int op = rs.getInt(3);
            if (rs.wasNull())
            {
              op = UPDATE_OP;
            }
            boolean written = rs.getLong(4) == cn;
            list.add(new Object[] { cn, name, op, written });
          }
          return list;
        }
      });

    // Per commit: the documents it wrote, with what it did to them, and the
    // names it replaced. A replaced name that the commit did not write again
    // was deleted (or renamed away).
    long cn = -1;
    Map<String, ChangeType> written = new LinkedHashMap<String, ChangeType>();
    Set<String> replaced = new LinkedHashSet<String>();
    for (Object[] row : rows)
    {
      long rowCN = ((Long)row[0]).longValue();
      if (rowCN != cn)
      {
        addCommit(written, replaced, changes);
        cn = rowCN;
      }
      String name = (String)row[1];
      if (((Boolean)row[3]).booleanValue())
      {
        written.put(name, toChangeType(((Integer)row[2]).intValue()));
      }
      else
      {
        replaced.add(name);
      }
    }
    addCommit(written, replaced, changes);
    mLastCN = maxCN;
    return changes;
  }

  /**
   * Return the documents changed by the commits to the connection's
   * partition since the last call, other than the given changes, followed by
   * the given changes.
   * @param connection a <code>DBMSConnection</code>, which stays open
   * @param documentChanges the changes made through the connection
   * @return the changes
   * @throws MDSIOException on database errors
   */
  public List<DocumentChange> getChanges(MetadataStoreConnection connection,
                                         List<DocumentChange> documentChanges)
    throws MDSIOException
  {
    Set<String> given = new HashSet<String>();
    for (DocumentChange change : documentChanges)
    {
      given.add(key(change));
    }
    List<DocumentChange> changes = new ArrayList<DocumentChange>();
    for (DocumentChange change : getChanges(connection))
    {
      if (!given.contains(key(change)))
      {
        changes.add(change);
      }
    }
    changes.addAll(documentChanges);
    return changes;
  }

  private static void addCommit(Map<String, ChangeType> written,
                                Set<String> replaced,
                                List<DocumentChange> changes)
    throws MDSIOException
  {
    for (String name : replaced)
    {
      if (!written.containsKey(name))
      {
        changes.add(new DocumentChange(toDocumentName(name), ChangeType.DELETE));
      }
    }
    for (Map.Entry<String, ChangeType> entry : written.entrySet())
    {
      changes.add(new DocumentChange(toDocumentName(entry.getKey()),
                                     entry.getValue()));
    }
    written.clear();
    replaced.clear();
  }

  private static ChangeType toChangeType(int operation)
  {
    switch (operation)
    {
      case DELETE_OP:
        return ChangeType.DELETE;
      case CREATE_OP:
      case RENAME_OP:
        // a rename writes the document under its new name
        return ChangeType.CREATE;
      default:
        return ChangeType.UPDATE;
    }
  }

  private static DocumentName toDocumentName(String absName)
    throws MDSIOException
  {
    try
    {
      return DocumentName.create(absName);
    }
    catch (ReferenceException e)
    {
      throw new MDSIOException(e, MDSExceptionKey.PM_READ_DOC_FAILED, absName);
    }
  }

  private static String key(DocumentChange change)
  {
    return change.getChangeType() + " " +
           change.getDocumentName().getAbsoluteName();
  }

  private static final String MAX_CN_QUERY =
    "SELECT MAX(TXN_CN) FROM MDS_TRANSACTIONS WHERE TXN_PARTITION_ID = ?";

  private static final String CHANGES_QUERY =
    "SELECT TXN_CN, PATH_FULLNAME, PATH_OPERATION, PATH_LOW_CN" +
    " FROM MDS_TRANSACTIONS, MDS_PATHS" +
    " WHERE TXN_PARTITION_ID = ? AND TXN_CN > ? AND TXN_CN <= ?" +
    " AND PATH_PARTITION_ID = TXN_PARTITION_ID AND PATH_TYPE = ?" +
    " AND (PATH_LOW_CN = TXN_CN OR PATH_HIGH_CN = TXN_CN)" +
    " ORDER BY TXN_CN, PATH_DOCID";

  /** The highest change number seen, -1 before the first call. */
  private long mLastCN = -1;
}
