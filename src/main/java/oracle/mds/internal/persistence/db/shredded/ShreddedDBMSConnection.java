package oracle.mds.internal.persistence.db.shredded;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.db.ConnectionManager;
import oracle.mds.internal.persistence.db.DBMSConnection;
import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.internal.query.QueryImpl;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.query.QueryIterator;

/**
 * A connection to a database store of the shredded layout, which also runs queries.
 */
public class ShreddedDBMSConnection extends DBMSConnection implements ShreddedReposConstants {

  /**
   * @param store the store
   * @param connMgr the store's connection manager
   * @param partitionName the name of the store's partition
   */
  public ShreddedDBMSConnection(MetadataStore store, ConnectionManager connMgr,
                                String partitionName) {
    super(store, connMgr, partitionName);
  }

  /**
   * Runs a query on the store as one SQL statement. The query's rows hold this connection until
   * they are all fetched or the query is closed; then the connection is closed.
   * @param query the query, set up for this store
   * @return the rows
   */
  @Override
  public QueryIterator executeQuery(QueryImpl query) {
    return DBMetadataStoreQuery.create(getMetadataStore(), this).executeQuery(query);
  }

  /**
   * Finds the id of a namespace URI in the store's partition, once per connection.
   * @param uri the namespace URI
   * @return its NS_ID, or -1 if the partition has no such namespace
   * @throws MDSRuntimeException holding the MDSIOException on database errors
   */
  public int getNamespaceID(String uri) {
    Integer id = mNamespaceIDs.get(uri);
    if (id == null) {
      List<BindVar> binds = BindVar.createList();
      binds.add(BindVar.getString(uri));
      try {
        binds.add(BindVar.getInt(getPartitionID()));
        id = StatementRunner.executeQuery(getOrCreateDBConnection(), getConnectionManager(),
          NAMESPACE_ID_QUERY, binds, new StatementRunner.ResultReader<Integer>() {
            public Integer read(ResultSet rs) throws SQLException {
              return rs.next() ? rs.getInt(1) : -1;
            }
          });
      } catch (MDSIOException e) {
        throw new MDSRuntimeException(e);
      }
      mNamespaceIDs.put(uri, id);
    }
    return id;
  }

  /**
   * Finds the current path of a document or package.
   * @param absName the absolute name, such as "/a"
   * @param type DOCUMENT_TYPE or PACKAGE_TYPE
   * @return its PATH_DOCID, or DOC_ID_NONE (-1) if there is none
   * @throws MDSRuntimeException holding the MDSIOException on database errors
   */
  public long getDocumentID(String absName, String type) {
    try {
      return new ShreddedReposAccess(getOrCreateDBConnection(), getConnectionManager(),
                                     getPartitionID()).getDocumentID(absName, type);
    } catch (MDSIOException e) {
      throw new MDSRuntimeException(e);
    }
  }

  private static final String NAMESPACE_ID_QUERY =
    "SELECT NS_ID FROM MDS_NAMESPACES WHERE NS_URI = ? AND NS_PARTITION_ID = ?";

  private final Map<String, Integer> mNamespaceIDs = new HashMap<String, Integer>();
}
