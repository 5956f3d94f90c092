// Stand-in for the connection pool's data source interface (oracle.ucp.jdbc.PoolDataSource),
// which can't be had here: only the members that the JDBC driver providers call.
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A pooling data source that makes its connections through a driver's data source class.
 */
public interface PoolDataSource extends DataSource {

  /**
   * Names the driver data source class that makes the pooled connections.
   * @param factoryClassName the data source class name
   * @throws SQLException if the class can't be used
   */
  void setConnectionFactoryClassName(String factoryClassName) throws SQLException;

  /**
   * Sets the JDBC URL the pooled connections are made for.
   * @param url the JDBC URL
   * @throws SQLException if the URL can't be used
   */
  void setURL(String url) throws SQLException;
}
