package oracle.mds.internal.persistence.db.fcf;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.mds.internal.persistence.db.ConnectionManager;
import oracle.mds.internal.persistence.db.DBStoreUtils;
import oracle.mds.persistence.MDSIOException;

/**
 * Runs a repository statement: prepares it, binds its variables in order (the first to the first
 * '?'), executes it and closes it. A database error becomes an MDSDBIOException that tells
 * whether the connection failed and whether the manager allows a retry.
 */
public final class StatementRunner {

  /**
   * Reads the rows of a query.
   */
  public interface ResultReader<T> {
    /**
     * @param rs the rows, positioned before the first
     * @return what the rows give
     * @throws SQLException on database errors
     */
    T read(ResultSet rs) throws SQLException;
  }

  private StatementRunner() {
  }

  /**
   * Runs a query.
   * @param conn the connection
   * @param connMgr the manager that gave the connection
   * @param sql the query
   * @param binds its input variables
   * @param reader reads the rows
   * @return what the reader gives
   * @throws MDSIOException on database errors
   */
  public static <T> T executeQuery(Connection conn, ConnectionManager connMgr, String sql,
                                   List<BindVar> binds, ResultReader<T> reader)
    throws MDSIOException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(sql);
      for (int i = 0; i < binds.size(); i++) {
        binds.get(i).bind(stmt, i + 1);
      }
      rs = stmt.executeQuery();
      return reader.read(rs);
    } catch (SQLException se) {
      throw new MDSDBIOException(se, conn, connMgr, false);
    } finally {
      DBStoreUtils.closeStatement(stmt, rs);
    }
  }

  /**
   * Runs a call, such as "{? = call f(?)}" or "{call p(?, ?)}".
   * @param conn the connection
   * @param connMgr the manager that gave the connection
   * @param sql the call
   * @param binds its input and output variables
   * @return the values of the output variables, each at its variable's index in binds (null at
   *         the input ones)
   * @throws MDSIOException on database errors
   */
  public static Object[] executeCall(Connection conn, ConnectionManager connMgr, String sql,
                                     List<BindVar> binds)
    throws MDSIOException {
    CallableStatement stmt = null;
    try {
      stmt = conn.prepareCall(sql);
      for (int i = 0; i < binds.size(); i++) {
        binds.get(i).bind(stmt, i + 1, conn);
      }
      stmt.execute();
      Object[] out = new Object[binds.size()];
      for (int i = 0; i < out.length; i++) {
        if (binds.get(i).isOut()) {
          out[i] = stmt.getObject(i + 1);
        }
      }
      return out;
    } catch (SQLException se) {
      throw new MDSDBIOException(se, conn, connMgr, false);
    } finally {
      DBStoreUtils.closeStatement(stmt, null);
    }
  }
}
