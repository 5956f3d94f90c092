// Stand-in for the Oracle JDBC driver's data source (oracle.jdbc.pool.OracleDataSource), which is
// the maker's and can't be had here. It hands on to H2 in Oracle mode: the database named after
// the '@' of the URL becomes an in-memory H2 database of that name.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A data source for an Oracle URL (jdbc:oracle:thin:@host:port:sid) whose connections come from
 * the embedded H2 database named by host, port and sid.
 */
public class OracleDataSource implements DataSource {

  /**
   * Sets the Oracle JDBC URL; connections then go to the H2 database it names.
   * @param url an Oracle JDBC URL
   */
  public void setURL(String url) {
    String db = url.substring(url.lastIndexOf('@') + 1);
    if (db.startsWith("//")) {
      db = db.substring(2);
    }
    mH2.setURL("jdbc:h2:mem:" + db.replaceAll("[^A-Za-z0-9]", "_") +
               ";MODE=Oracle;DB_CLOSE_DELAY=-1");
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

  /** The H2 data source the connections come from. */
  protected final JdbcDataSource mH2 = new JdbcDataSource();
}
