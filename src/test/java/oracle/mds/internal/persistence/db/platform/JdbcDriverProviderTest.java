/*
 * Checks AbstractJdbcDriverProvider: data sources built from Oracle and SQL Server URLs connect to
 * H2 databases, with a SQL Server URL mapped to an H2 URL built from host, port and database. It
 * also checks vendor and provider lookup by URL, masking of URLs for logs, and null results for an
 * unrecognised URL. The last test builds SQL from DBPlatform fragments and runs it on H2 in Oracle
 * mode, where an empty string is NULL.
 */
package oracle.mds.internal.persistence.db.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.junit.Test;

/**
 * Data sources from JDBC URLs (on the H2 stand-in), vendors, log-safe URLs; and the
 * SQL the platform writes, run on H2 in Oracle mode.
 */
public class JdbcDriverProviderTest {

  private static final String ORACLE_URL = "jdbc:oracle:thin:@dbhost:1521:orcl";
  /**
   * The escaped backslash puts an instance name, inst, after the host.
   */
  private static final String MSSQL_URL = "jdbc:sqlserver://mshost\\inst:1444;DatabaseName=mdsdb";

  @Test
  public void dataSourcesFromOracleAndSqlServerURLs() throws Exception {
    DataSource ds = AbstractJdbcDriverProvider.createDataSource("scott", "tiger", ORACLE_URL);
    Connection conn = ds.getConnection();
    conn.createStatement().execute("CREATE TABLE T(ID NUMBER)");
    conn.createStatement().execute("INSERT INTO T VALUES (7)");

    // The XA connection reads the row written through the plain data source, so both reach the
    // same database.
    XADataSource xads = AbstractJdbcDriverProvider.createXADataSource("scott", "tiger", ORACLE_URL);
    XAConnection xaConn = xads.getXAConnection();
    ResultSet rs = xaConn.getConnection().createStatement().executeQuery("SELECT ID FROM T");
    rs.next();
    assertEquals(7, rs.getInt(1));
    xaConn.close();
    conn.close();

    DataSource msds = AbstractJdbcDriverProvider.createDataSource("sa", "pw", MSSQL_URL);
    conn = msds.getConnection();
    // The instance name drops out, leaving host mshost, port 1444 and database mdsdb.
    assertEquals("jdbc:h2:mem:mshost_1444_mdsdb", conn.getMetaData().getURL());
    conn.close();
    assertTrue(AbstractJdbcDriverProvider.createXADataSource("sa", "pw", MSSQL_URL)
                 .getXAConnection().getConnection().isValid(1));
  }

  @Test
  public void vendorProviderAndLogSafeURL() {
    assertEquals("Oracle", AbstractJdbcDriverProvider.getDBVendor(ORACLE_URL));
    assertEquals("MSSql", AbstractJdbcDriverProvider.getDBVendor(MSSQL_URL));
    // An Oracle URL maps to the default provider, which is "NATIVE"; a SQL Server URL maps to
    // "DATADIRECT".
    assertSame(AbstractJdbcDriverProvider.getDefaultProvider(),
               AbstractJdbcDriverProvider.getProviderFromURL(ORACLE_URL));
    assertSame(AbstractJdbcDriverProvider.getProvider("NATIVE"),
               AbstractJdbcDriverProvider.getDefaultProvider());
    assertSame(AbstractJdbcDriverProvider.getProvider("DATADIRECT"),
               AbstractJdbcDriverProvider.getProviderFromURL(MSSQL_URL));
    // Host and credentials become "*"; port and SID are kept.
    assertEquals("jdbc:oracle:thin:@*:1521:orcl",
                 AbstractJdbcDriverProvider.getLogSafeJdbcURL(
                   "jdbc:oracle:thin:scott/tiger@dbhost:1521:orcl"));
    // The host and the password value are masked, while the user name stays.
    assertEquals("jdbc:sqlserver://*:1433;user=sa;password=*",
                 AbstractJdbcDriverProvider.getLogSafeJdbcURL(
                   "jdbc:sqlserver://db:1433;user=sa;password=pw"));
    // A URL not in the host and port forms is masked whole.
    assertEquals("*", AbstractJdbcDriverProvider.getLogSafeJdbcURL("jdbc:oracle:oci:orcl"));
  }

  @Test
  public void unknownURL() throws Exception {
    String url = "jdbc:h2:mem:x";
    // An H2 URL is unrecognised: vendor, provider and both data sources are null, and the log form
    // is "*".
    assertNull(AbstractJdbcDriverProvider.getDBVendor(url));
    assertNull(AbstractJdbcDriverProvider.getProviderFromURL(url));
    assertNull(AbstractJdbcDriverProvider.createDataSource("u", "p", url));
    assertNull(AbstractJdbcDriverProvider.createXADataSource("u", "p", url));
    assertEquals("*", AbstractJdbcDriverProvider.getLogSafeJdbcURL(url));
  }

  @Test
  public void sqlServerURLParts() throws Exception {
    AbstractJdbcDriverProvider dd = AbstractJdbcDriverProvider.getProvider("DATADIRECT");
    // The data source starts with port 1500 and no database.
    DataSource ds = dd.createDataSourceThroughProvider("sa", "", "jdbc:sqlserver://h2:1500");
    // Fixing up from this URL takes server srv (instance dropped) and database db2; the port "x"
    // is not a number, so 1500 stays, giving srv_1500_db2.
    dd.fixupDataSourceForMssql(ds, "jdbc:sqlserver://srv\\inst:x;user=a;DatabaseName=db2;a=b");
    try (Connection conn = ds.getConnection()) {
      // a bad port keeps the one set before
      assertEquals("jdbc:h2:mem:srv_1500_db2", conn.getMetaData().getURL());
    }
  }

  @Test
  public void platformSQLRunsInOracleMode() throws Exception {
    DataSource ds = AbstractJdbcDriverProvider.createDataSource("sa", "", "jdbc:oracle:thin:@p:1:q");
    try (Connection conn = ds.getConnection()) {
      DBPlatform p = DBPlatform.getImplementation(conn);
      conn.createStatement().execute(
        "CREATE TABLE A(N VARCHAR2(10), E VARCHAR2(10), L CLOB, W VARCHAR2(20))");
      // E is '' and Oracle mode stores it as NULL, so the WHERE clause's E IS NULL matches and
      // emptyIsNull is true.
      conn.createStatement().execute("INSERT INTO A VALUES ('12.5', '', 'big', ' \t x\r\n')");
      StringBuilder concat = new StringBuilder();
      // Concatenation with a NULL E yields just "p#".
      p.concat(concat, "'p#'", "E");
      StringBuilder clob = new StringBuilder();
      // UPPER of the CLOB 'big' equals 'BIG', so the row passes the filter.
      p.compareCLOB(clob, "UPPER(L)", "=", "'BIG'");
      // Expected values: '12.5' plus 1 is 13.5; DECODE of a null E against 'x' gives 'ne'; NVL
      // gives 'null'; and trimming ' \t x\r\n' of whitespace leaves "x".
      ResultSet rs = conn.createStatement().executeQuery(
        "SELECT " + p.getFunctionToNumber("N") + " + 1, " + concat + ", " +
        p.getFunctionDECODE("E", "'x'", "'eq'", "'ne'") + ", " +
        p.getFunctionNameNVL() + "(E, 'null'), " + p.trimWhite("W", null) +
        " FROM A WHERE " + clob + " AND E IS NULL");
      assertTrue(rs.next());
      assertEquals(13.5, rs.getDouble(1), 0);
      assertEquals("p#", rs.getString(2));
      assertEquals("ne", rs.getString(3));
      assertEquals("null", rs.getString(4));
      assertEquals("x", rs.getString(5));
      assertTrue(p.emptyIsNull());
    }
  }
}
