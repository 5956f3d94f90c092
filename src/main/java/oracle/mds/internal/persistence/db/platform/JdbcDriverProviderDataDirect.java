package oracle.mds.internal.persistence.db.platform;

import javax.sql.DataSource;
import javax.sql.XADataSource;

import com.ddtek.jdbcx.sqlserver.SQLServerDataSource;

import oracle.ucp.jdbc.PoolDataSource;

/*
 * The provider of the DataDirect driver: it makes data sources for SQL Server URLs
 * (jdbc:datadirect:sqlserver://... or jdbc:sqlserver://...), registered as "DATADIRECT".
 */
class JdbcDriverProviderDataDirect extends AbstractJdbcDriverProvider {

  void applyDriverSettingToUCPDataSource(PoolDataSource pds, String jdbcURL) throws Exception {
    pds.setConnectionFactoryClassName(SQLServerDataSource.class.getName());
    pds.setURL(jdbcURL);
  }

  DataSource createDataSourceThroughProvider(String user, String pwd, String url) {
    return createSQLServerDataSource(user, pwd, url);
  }

  XADataSource createXADataSourceThroughProvider(String user, String pwd, String url) {
    return createSQLServerDataSource(user, pwd, url);
  }

  String getProviderSuffixID() {
    return "DATADIRECT";
  }

  String getProviderName() {
    return "DataDirect JDBC driver";
  }

  boolean known(String jdbcURL) {
    return jdbcURL != null &&
           (jdbcURL.startsWith("jdbc:datadirect:sqlserver://") ||
            jdbcURL.startsWith("jdbc:sqlserver://"));
  }

  String getDBVendorThroughProvider(String jdbcURL) {
    return known(jdbcURL) ? "MSSql" : null;
  }

  /**
   * @return null: this provider has no Oracle driver
   */
  String getOracleJdbcURL(String host, String port, String sid) {
    return null;
  }

  String getMssqlJdbcURL(String server, String port, String dbName) {
    return "jdbc:datadirect:sqlserver://" + server + ":" + port + ";DatabaseName=" + dbName;
  }

  // The SQL Server data source is also an XA data source.
  private SQLServerDataSource createSQLServerDataSource(String user, String pwd, String url) {
    if (!known(url))
      return null;
    SQLServerDataSource ds = new SQLServerDataSource();
    ds.setUser(user);
    ds.setPassword(pwd);
    fixupDataSourceForMssql(ds, url);
    return ds;
  }
}
