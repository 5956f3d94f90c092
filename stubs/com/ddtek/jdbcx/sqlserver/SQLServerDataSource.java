// Stand-in for the DataDirect SQL Server data source (com.ddtek.jdbcx.sqlserver.SQLServerDataSource),
// a commercial driver that can't be had here. It hands on to H2 in Oracle mode: server, port and
// database name together name an in-memory H2 database.
package com.ddtek.jdbcx.sqlserver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A SQL Server data source, also an XA data source, whose connections come from the embedded H2
 * database named by its server, port and database name.
 */
public class SQLServerDataSource implements DataSource, XADataSource {

  /**
   * @param serverName the database server
   */
  public void setServerName(String serverName) {
    mServerName = serverName;
    setH2URL();
  }

  /**
   * @param portNumber the server port
   */
  public void setPortNumber(int portNumber) {
    mPortNumber = portNumber;
    setH2URL();
  }

  /**
   * @param databaseName the database on the server, or null for the default one
   */
  public void setDatabaseName(String databaseName) {
    mDatabaseName = databaseName;
    setH2URL();
  }

  /**
   * @param user the database user
   */
  public void setUser(String user) {
    mH2.setUser(user);
  }

  /**
   * @param password the user's password
   */
  public void setPassword(String password) {
    mH2.setPassword(password);
  }

  public Connection getConnection() throws SQLException {
    return mH2.getConnection();
  }

  public Connection getConnection(String user, String password) throws SQLException {
    return mH2.getConnection(user, password);
  }

  public XAConnection getXAConnection() throws SQLException {
    return mH2.getXAConnection();
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return mH2.getXAConnection(user, password);
  }

  public PrintWriter getLogWriter() {
    return mH2.getLogWriter();
  }

  public void setLogWriter(PrintWriter out) {
    mH2.setLogWriter(out);
  }

  public void setLoginTimeout(int seconds) {
    mH2.setLoginTimeout(seconds);
  }

  public int getLoginTimeout() {
    return mH2.getLoginTimeout();
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return mH2.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return mH2.isWrapperFor(iface);
  }

  private void setH2URL() {
    String db = mServerName + "_" + mPortNumber + "_" + mDatabaseName;
    mH2.setURL("jdbc:h2:mem:" + db.replaceAll("[^A-Za-z0-9]", "_") +
               ";MODE=Oracle;DB_CLOSE_DELAY=-1");
  }

  private final JdbcDataSource mH2 = new JdbcDataSource();
  private String mServerName;
  private int mPortNumber = 1433;
  private String mDatabaseName;
}
