package oracle.mds.internal.persistence.db.platform;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.mds.internal.persistence.db.BaseReposConstants;
import oracle.mds.persistence.MetadataStore;

/**
 * The Oracle dialect. Its SQL also runs on the H2 stand-in in Oracle mode.
 */
final class OracleDBPlatform extends DBPlatform {

  /**
   * ORA-02089 (COMMIT is not allowed in a subordinate session) and ORA-02091 (transaction rolled
   * back) come from work inside a distributed transaction.
   */
  @Override
  public boolean isGlobalTransErr(SQLException se) {
    int code = se.getErrorCode();
    return code == 2089 || code == 2091;
  }

  @Override
  public void setConnectionTimeoutProperty(Connection conn, int seconds) throws SQLException {
    conn.setNetworkTimeout(Runnable::run, seconds * BaseReposConstants.MILLIS_PER_SEC);
  }

  /**
   * Nothing to do: each executeUpdate sends its row at once.
   */
  @Override
  public void setExecuteBatch(PreparedStatement stmt, int batchSize) {
  }

  /**
   * @return 0, since no update is held back (see setExecuteBatch)
   */
  @Override
  public int sendBatch(PreparedStatement stmt) {
    return 0;
  }

  @Override
  public Array createSQLArray(String typeName, Connection conn, Object[] values)
    throws SQLException {
    return conn.createArrayOf(typeName, values);
  }

  @Override
  public void concat(StringBuilder sb, String first, String second) {
    sb.append(first).append(" || ").append(second);
  }

  @Override
  public String getFunctionDECODE(String expr, String compareTo, String ifEqual,
                                  String ifNotEqual) {
    return "DECODE(" + expr + ", " + compareTo + ", " + ifEqual + ", " + ifNotEqual + ")";
  }

  @Override
  public String getFunctionNameNVL() {
    return "NVL";
  }

  /**
   * CAST rather than TO_NUMBER: both convert a string in Oracle, and H2 has only CAST.
   */
  @Override
  public String getFunctionToNumber(String expr) {
    return "CAST(" + expr + " AS NUMBER)";
  }

  @Override
  public boolean emptyIsNull() {
    return true;
  }

  /**
   * The pattern is kept: '%', '_' and the '\' escape mean the same here.
   */
  @Override
  public String adjustLike(String pattern) {
    return pattern;
  }

  /**
   * A large object is compared through its character value.
   */
  @Override
  public void compareCLOB(StringBuilder sb, String clobExpr, String operator, String operand) {
    sb.append("TO_CHAR(").append(clobExpr).append(") ").append(operator).append(' ')
      .append(operand);
  }

  @Override
  public String trimWhite(String expr, MetadataStore store) {
    return "LTRIM(RTRIM(" + expr + ", " + WHITE + "), " + WHITE + ")";
  }

  private static final String WHITE = "' ' || CHR(9) || CHR(10) || CHR(13)";
}
