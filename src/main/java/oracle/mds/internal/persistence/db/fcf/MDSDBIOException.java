package oracle.mds.internal.persistence.db.fcf;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.db.ConnectionManager;
import oracle.mds.persistence.MDSIOException;

/**
 * A failed database access. It records whether the connection failed (the error is a connection
 * error, or the connection is closed) and, if so, whether the connection manager allows the work
 * to be retried on a new connection.
 */
public class MDSDBIOException extends MDSIOException
{
  /**
   * Wraps a database error with the key DBSTORE_SQL_ERROR.
   * @param ex the error
   * @param conn the connection in use, or null
   * @param connMgr the manager that gave the connection, or null
   * @param retryAttempted true if the work was already retried
   */
  public MDSDBIOException(Exception ex, Connection conn, ConnectionManager connMgr,
                          boolean retryAttempted)
  {
    super(ex, MDSExceptionKey.DBSTORE_SQL_ERROR, ex.getMessage());
    setFailure(ex, conn, connMgr, retryAttempted);
  }

  /**
   * Wraps a database error with a key of its own.
   * @param se the error
   * @param key the message key
   * @param args the arguments of the message
   * @param conn the connection in use, or null
   * @param connMgr the manager that gave the connection, or null
   * @param retryAttempted true if the work was already retried
   */
  public MDSDBIOException(SQLException se, MDSExceptionKey key, Object[] args, Connection conn,
                          ConnectionManager connMgr, boolean retryAttempted)
  {
    super(se, key, args);
    setFailure(se, conn, connMgr, retryAttempted);
  }

  private void setFailure(Exception ex, Connection conn, ConnectionManager connMgr,
                          boolean retryAttempted)
  {
    boolean failed = isConnectionError(ex) || isClosed(conn);
    setConnectionFailure(failed, failed && connMgr != null && connMgr.getConnectionRetryEnabled());
    if (retryAttempted)
    {
      setRetryAttempted();
    }
  }

  // SQL state class 08 is "connection exception".
  private static boolean isConnectionError(Exception ex)
  {
    if (ex instanceof SQLRecoverableException)
    {
      return true;
    }
    String state = (ex instanceof SQLException) ? ((SQLException)ex).getSQLState() : null;
    return state != null && state.startsWith("08");
  }

  private static boolean isClosed(Connection conn)
  {
    try
    {
      return conn != null && conn.isClosed();
    }
    catch (SQLException e)
    {
      return true;
    }
  }
}
