/*
 * Checks connection managers built by ConnectionManagerFactory from a DatabaseContext pointing at
 * a named in-memory H2 database in Oracle mode. It covers connection setup and auto-commit,
 * commit, rollback and close, the open-connection count exposed through the platform MBean server,
 * and failures to create a manager. It also covers release of a connection whose setup fails, how
 * the retry flag depends on failover support, the error flags StatementRunner reports, and
 * password hiding in the context's string key. Two JdbcConnectionManager subclasses, chosen by
 * class name in the context, change failover support and auto-commit.
 */
package oracle.mds.internal.persistence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.internal.persistence.db.platform.DBPlatform;
import oracle.mds.persistence.MDSIOException;

import org.junit.Test;

/**
 * A manager made from a DatabaseContext on the H2 stand-in.
 */
public class ConnectionManagerTest
{
  /** A manager whose connections can't be replaced after a failure. */
  public static class NoFailoverManager extends JdbcConnectionManager
  {
    /**
     * Reporting no failover turns connection retry off even when the context asks for it, as
     * retryFlag shows.
     */
    public boolean isFailoverSupported()
    {
      return false;
    }
  }

  /** A manager whose connections refuse to leave auto-commit; it keeps the last one fetched. */
  public static class NoTransactionManager extends JdbcConnectionManager
  {
    /**
     * Static so the test can reach the real connection after getConnection has failed; every
     * instance writes the same field.
     */
    static Connection sFetched;

    protected Connection fetchConnection() throws MDSIOException
    {
      sFetched = super.fetchConnection();
      // The proxy forwards every call to the real connection except setAutoCommit.
      return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { Connection.class }, (proxy, method, args) ->
        {
          // Throwing here makes the manager's setup of the new connection fail, since managed
          // connections come out with auto-commit off.
          if (method.getName().equals("setAutoCommit"))
          {
            throw new SQLException("no transactions");
          }
          return method.invoke(sFetched, args);
        });
    }
  }

  /**
   * The db name picks a separate in-memory database; DB_CLOSE_DELAY=-1 keeps it alive after its
   * last connection closes. A null retry or class is stored as a null value: a null class gives a
   * JdbcConnectionManager, and a null retry leaves retry off.
   */
  static DatabaseContext context(String db, Object retry, String managerClass)
  {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(DatabaseContext.JDBC_URL, "jdbc:h2:mem:" + db + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
    props.put(DatabaseContext.JDBC_USER, "mds");
    props.put(DatabaseContext.JDBC_PASSWORD, "pw");
    props.put(DatabaseContext.RETRY_CONNECTION, retry);
    props.put(DatabaseContext.CONNECTION_MANAGER_CLASS, managerClass);
    return new DatabaseContext(props);
  }

  private static int count(Connection conn) throws Exception
  {
    // Counts the rows of T as seen by this connection.
    ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM T");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void connectionsCommitRollbackAndClose() throws Exception
  {
    ConnectionManager mgr =
      ConnectionManagerFactory.createConnectionManager(context("cm1", null, null));
    assertTrue(mgr instanceof JdbcConnectionManager);
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    ObjectName mbean = new ObjectName(ConnectionManager.MBEAN_NAME);
    // The MBean is platform-wide and other managers in the JVM may hold connections, so counts are
    // checked relative to this baseline.
    int open = (Integer)mbs.getAttribute(mbean, "OpenConnectionCount");

    Connection conn = mgr.getConnection();
    Connection other = mgr.getConnection();
    // Auto-commit is off, so the commit and rollback below decide what persists.
    assertFalse(conn.getAutoCommit());
    assertSame(DBPlatform.getImplementation(conn), mgr.getDBPlatform());
    assertEquals(open + 2, mbs.getAttribute(mbean, "OpenConnectionCount"));

    conn.createStatement().execute("CREATE TABLE T(ID NUMBER)");
    conn.createStatement().execute("INSERT INTO T VALUES (1)");
    mgr.commit(conn);
    conn.createStatement().execute("INSERT INTO T VALUES (2)");
    // Rollback discards row 2; both connections then see only the committed row 1.
    mgr.rollback(conn);
    assertEquals(1, count(conn));
    assertEquals(1, count(other));

    mgr.closeConnection(other);
    mgr.closeConnection(conn);
    assertTrue(conn.isClosed());
    assertEquals(open, mbs.getAttribute(mbean, "OpenConnectionCount"));
    // Rollback on a closed connection returns without error.
    mgr.rollback(conn); // a closed connection is skipped
  }

  @Test
  public void unknownManagerClassOrNoDatabase()
  {
    try
    {
      // An unknown manager class fails with FAILED_TO_INSTANTIATE_CONNMGR.
      ConnectionManagerFactory.createConnectionManager(context("cm2", null, "no.such.Manager"));
      fail();
    }
    catch (MDSException e)
    {
      assertEquals(MDSExceptionKey.FAILED_TO_INSTANTIATE_CONNMGR, e.getKey());
    }
    Map<String, Object> props = new HashMap<String, Object>();
    try
    {
      // With no properties at all the same key is raised, and its cause carries
      // ERROR_MISSING_PROPERTY.
      ConnectionManagerFactory.createConnectionManager(new DatabaseContext(props));
      fail();
    }
    catch (MDSException e)
    {
      assertEquals(MDSExceptionKey.FAILED_TO_INSTANTIATE_CONNMGR, e.getKey());
      assertEquals(MDSExceptionKey.ERROR_MISSING_PROPERTY, ((MDSException)e.getCause()).getKey());
    }
  }

  /** A connection that fails its setup is released, not handed out or kept. */
  @Test
  public void failedSetupReleasesTheConnection() throws Exception
  {
    ConnectionManager mgr = ConnectionManagerFactory.createConnectionManager(
      context("cm4", null, NoTransactionManager.class.getName()));
    try
    {
      mgr.getConnection();
      fail();
    }
    catch (MDSIOException e)
    {
      // A setup failure is not reported as a failed connection.
      assertFalse(e.connectionFailed());
    }
    // The manager closed the real connection it fetched instead of keeping it.
    assertTrue(NoTransactionManager.sFetched.isClosed());
  }

  @Test
  public void retryFlag() throws Exception
  {
    // Retry needs both the flag and failover support: null gives false, TRUE with
    // NoFailoverManager gives false, and TRUE with the default manager gives true.
    assertFalse(ConnectionManagerFactory.createConnectionManager(context("cm3", null, null))
                  .getConnectionRetryEnabled());
    assertFalse(ConnectionManagerFactory.createConnectionManager(
                  context("cm3", Boolean.TRUE, NoFailoverManager.class.getName()))
                  .getConnectionRetryEnabled());

    ConnectionManager mgr =
      ConnectionManagerFactory.createConnectionManager(context("cm3", Boolean.TRUE, null));
    assertTrue(mgr.getConnectionRetryEnabled());
    Connection conn = mgr.getConnection();
    // An SQL error on a live connection sets neither the connection-failed nor the retry flag.
    MDSIOException sqlError = run(conn, mgr, "SELECT NO_SUCH_COLUMN FROM DUAL");
    assertFalse(sqlError.connectionFailed());
    assertFalse(sqlError.retryConnectionEnabled());

    // Closing the connection outside the manager makes the next statement fail as a lost
    // connection. It is flagged as failed with retry enabled, but StatementRunner itself has not
    // attempted a retry.
    conn.close(); // the connection is lost
    MDSIOException lost = run(conn, mgr, "SELECT 1 FROM DUAL");
    assertTrue(lost.connectionFailed());
    assertTrue(lost.retryConnectionEnabled());
    assertFalse(lost.retryAttempted());
  }

  /** The key for messages hides a password the URL carries; other databases keep other keys. */
  @Test
  public void keyHidesURLPassword()
  {
    String url = "jdbc:sqlserver://sqlhost:1433;DatabaseName=mdsrepo;user=sa;password=Secr3t";
    // Map.of rejects nulls, so only the URL is set here.
    String key = new DatabaseContext(Map.of(DatabaseContext.JDBC_URL, url)).getStringKey();
    String other = new DatabaseContext(Map.of(DatabaseContext.JDBC_URL,
      url.replace("sqlhost", "otherhost"))).getStringKey();
    assertFalse(key, key.contains("Secr3t"));
    // Keys still differ by host after the password is hidden.
    assertFalse(key.equals(other));
    // The Oracle thin form carries the credentials as user/password before the @.
    key = new DatabaseContext(Map.of(DatabaseContext.JDBC_URL,
      "jdbc:oracle:thin:scott/tiger@dbhost:1521:orcl")).getStringKey();
    assertFalse(key, key.contains("tiger"));
  }

  /**
   * Runs sql with no binds and expects an MDSIOException that has a cause, which it returns; if no
   * exception is raised, an AssertionError names the statement.
   */
  private static MDSIOException run(Connection conn, ConnectionManager mgr, String sql)
  {
    try
    {
      StatementRunner.executeQuery(conn, mgr, sql, BindVar.createList(), rs -> null);
    }
    catch (MDSIOException e)
    {
      assertNotNull(e.getCause());
      return e;
    }
    throw new AssertionError("no error from " + sql);
  }
}
