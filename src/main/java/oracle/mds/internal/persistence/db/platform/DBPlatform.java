package oracle.mds.internal.persistence.db.platform;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.mds.persistence.MetadataStore;

/**
 * The SQL dialect and driver features of the repository database. Statements ask it for the
 * pieces of SQL that differ between databases, and for the driver calls that are not plain JDBC.
 */
public abstract class DBPlatform {

  /**
   * Gives the platform of the database a connection reaches. The repository runs on Oracle; its
   * stand-in, H2 in Oracle mode, takes the same dialect.
   * @param conn an open connection
   * @return the platform for that database
   * @throws SQLException if the database can't be read or is of no known kind
   */
  public static DBPlatform getImplementation(Connection conn) throws SQLException {
    String product = conn.getMetaData().getDatabaseProductName();
    if ("Oracle".equals(product) || "H2".equals(product)) {
      return sOraclePlatform;
    }
    throw new SQLFeatureNotSupportedException("No platform for the database " + product);
  }

  /**
   * @param se an error from the database
   * @return true if the error comes from a global (distributed) transaction, for example a commit
   *         that only the transaction's coordinator may make
   */
  public abstract boolean isGlobalTransErr(SQLException se);

  /**
   * Makes operations on the connection give up after a time.
   * @param conn the connection
   * @param seconds the timeout in seconds; 0 means none
   * @throws SQLException on database errors
   */
  public abstract void setConnectionTimeoutProperty(Connection conn, int seconds)
    throws SQLException;

  /**
   * Asks the statement to send its updates in batches of the given size.
   * @param stmt the statement
   * @param batchSize the number of updates per batch
   * @throws SQLException on database errors
   */
  public abstract void setExecuteBatch(PreparedStatement stmt, int batchSize) throws SQLException;

  /**
   * Sends the updates the statement still holds.
   * @param stmt the statement
   * @return the number of rows the sent updates changed
   * @throws SQLException on database errors
   */
  public abstract int sendBatch(PreparedStatement stmt) throws SQLException;

  /**
   * Makes a SQL array of a named collection type.
   * @param typeName the collection type
   * @param conn the connection the array is bound on
   * @param values the elements
   * @return the array
   * @throws SQLException on database errors
   */
  public abstract Array createSQLArray(String typeName, Connection conn, Object[] values)
    throws SQLException;

  /**
   * Appends the concatenation of two SQL expressions to sb; a NULL operand adds nothing.
   * @param sb the SQL being written
   * @param first the first expression
   * @param second the second expression
   */
  public abstract void concat(StringBuilder sb, String first, String second);

  /**
   * @return SQL that gives ifEqual when expr equals compareTo, else ifNotEqual
   */
  public abstract String getFunctionDECODE(String expr, String compareTo, String ifEqual,
                                           String ifNotEqual);

  /**
   * @return the name of the function that gives its second argument when the first is NULL
   */
  public abstract String getFunctionNameNVL();

  /**
   * @param expr a character expression
   * @return SQL giving expr as a number
   */
  public abstract String getFunctionToNumber(String expr);

  /**
   * @return true if the database stores an empty string as NULL
   */
  public abstract boolean emptyIsNull();

  /**
   * @param pattern a LIKE pattern using '\' as its escape character
   * @return the pattern as this database must receive it
   */
  public abstract String adjustLike(String pattern);

  /**
   * Appends a comparison of a character large object with another operand to sb.
   * @param sb the SQL being written
   * @param clobExpr the large object expression
   * @param operator the comparison operator, such as "=" or "&lt;"
   * @param operand the other operand, such as "?"
   */
  public abstract void compareCLOB(StringBuilder sb, String clobExpr, String operator,
                                   String operand);

  /**
   * @param expr a character expression
   * @param store the database store the SQL runs on
   * @return SQL giving expr without leading and trailing white space (blank, tab, line feed,
   *         carriage return)
   */
  public abstract String trimWhite(String expr, MetadataStore store);

  private static final DBPlatform sOraclePlatform = new OracleDBPlatform();
}
