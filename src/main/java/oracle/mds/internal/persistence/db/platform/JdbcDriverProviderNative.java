/*
 * Makes Oracle driver data sources for URLs that begin "jdbc:oracle:", and returns null for any
 * other URL. Plain and XA data sources both get their URL, user and password through setUp. A UCP
 * pool gets the driver's OracleDataSource class as its connection factory, along with the URL.
 */
package oracle.mds.internal.persistence.db.platform;

import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.xa.client.OracleXADataSource;
import oracle.ucp.jdbc.PoolDataSource;

/*
 * The provider of the database's own JDBC driver: it makes data sources for Oracle URLs
 * (jdbc:oracle:...), registered as "NATIVE".
 */
class JdbcDriverProviderNative extends AbstractJdbcDriverProvider {

  void applyDriverSettingToUCPDataSource(PoolDataSource pds, String jdbcURL) throws Exception {
    pds.setConnectionFactoryClassName(OracleDataSource.class.getName());
    pds.setURL(jdbcURL);
  }

  DataSource createDataSourceThroughProvider(String user, String pwd, String url) {
    if (!known(url))
      return null;
    // An unknown URL has already returned null above, so the data source is made only for an
    // Oracle URL.
    OracleDataSource ds = new OracleDataSource();
    setUp(ds, user, pwd, url);
    return ds;
  }

  XADataSource createXADataSourceThroughProvider(String user, String pwd, String url) {
    if (!known(url))
      return null;
    // OracleXADataSource extends OracleDataSource, so the same setUp configures it.
    OracleXADataSource ds = new OracleXADataSource();
    setUp(ds, user, pwd, url);
    return ds;
  }

  String getProviderSuffixID() {
    return "NATIVE";
  }

  String getProviderName() {
    return "Oracle JDBC driver";
  }

  boolean known(String jdbcURL) {
    // Matching on the prefix alone accepts any subprotocol after "jdbc:oracle:", and a null URL
    // gives false.
    return jdbcURL != null && jdbcURL.startsWith("jdbc:oracle:");
  }

  String getDBVendorThroughProvider(String jdbcURL) {
    return known(jdbcURL) ? "Oracle" : null;
  }

  String getOracleJdbcURL(String host, String port, String sid) {
    // For example, host "h", port "1521" and sid "orcl" give "jdbc:oracle:thin:@h:1521:orcl".
    return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
  }

  /**
   * @return null: this provider has no SQL Server driver
   */
  String getMssqlJdbcURL(String server, String port, String dbName) {
    return null;
  }

  private static void setUp(OracleDataSource ds, String user, String pwd, String url) {
    ds.setURL(url);
    ds.setUser(user);
    ds.setPassword(pwd);
  }
}
