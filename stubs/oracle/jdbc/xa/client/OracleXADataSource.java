// Stand-in for the Oracle JDBC driver's XA data source (oracle.jdbc.xa.client.OracleXADataSource),
// which is the maker's and can't be had here. Like the stand-in OracleDataSource, it hands on to
// H2 in Oracle mode, whose data source also makes XA connections.
package oracle.jdbc.xa.client;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * An XA data source for an Oracle URL, backed by the embedded H2 database the URL names.
 */
public class OracleXADataSource extends OracleDataSource implements XADataSource {

  public XAConnection getXAConnection() throws SQLException {
    return mH2.getXAConnection();
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return mH2.getXAConnection(user, password);
  }
}
