// Stand-in for the DataDirect SQL Server data source (com.ddtek.jdbcx.sqlserver.SQLServerDataSource),
// a commercial driver that can't be had here. It hands on to H2 in Oracle mode, reusing the Oracle
// data source stand-in's hand-on: server, port and database name together name an in-memory H2
// database.
package com.ddtek.jdbcx.sqlserver;

import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * A SQL Server data source, also an XA data source, whose connections come from the embedded H2
 * database named by its server, port and database name.
 */
public class SQLServerDataSource extends OracleXADataSource {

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

  private void setH2URL() {
    String db = mServerName + "_" + mPortNumber + "_" + mDatabaseName;
    mH2.setURL("jdbc:h2:mem:" + db.replaceAll("[^A-Za-z0-9]", "_") +
               ";MODE=Oracle;DB_CLOSE_DELAY=-1");
  }

  private String mServerName;
  private int mPortNumber = 1433;
  private String mDatabaseName;
}
