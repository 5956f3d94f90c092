package oracle.mds.internal.persistence.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.mds.exception.MDSException;
import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.stores.db.DBMetadataStore;

/**
 * Helpers shared by the database store's classes.
 */
public final class DBStoreUtils
{
  private DBStoreUtils()
  {
  }

  /**
   * Closes a result set and its statement, either of which may be null; errors on close are
   * ignored, since the work is done.
   * @param stmt the statement
   * @param rs the result set
   */
  public static void closeStatement(Statement stmt, ResultSet rs)
  {
    try
    {
      if (rs != null)
      {
        rs.close();
      }
    }
    catch (SQLException e)
    {
    }
    try
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * @param dbContext how to reach the database
   * @return a new connection manager of the class the context names
   * @throws MDSException FAILED_TO_INSTANTIATE_CONNMGR if it can't be made
   */
  public static ConnectionManager getConnectionManager(DatabaseContext dbContext)
    throws MDSException
  {
    return ConnectionManagerFactory.createConnectionManager(dbContext);
  }

  /**
   * @param store a database store, or a store that hands its work on to one
   * @return the database store
   * @throws ClassCastException if the store is of no database store
   */
  public static DBMetadataStore getDBMetadataStore(MetadataStore store)
  {
    while (store instanceof DelegatingMetadataStore)
    {
      store = ((DelegatingMetadataStore) store).getDelegatee();
    }
    return (DBMetadataStore) store;
  }
}
