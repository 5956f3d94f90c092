// Stand-in for the Oracle JDBC driver's data source (oracle.jdbc.pool.OracleDataSource), which is
// the maker's and can't be had here. It hands on to H2 in Oracle mode: the database named after
// the '@' of the thin URL becomes an in-memory H2 database of that name.
package oracle.jdbc.pool;

import org.h2.jdbcx.JdbcDataSource;

/**
 * A data source for an Oracle thin URL (jdbc:oracle:thin:@host:port:sid) whose connections come
 * from the embedded H2 database named by host, port and sid.
 */
public class OracleDataSource extends JdbcDataSource {

  /**
   * Sets the Oracle JDBC URL; connections then go to the H2 database it names.
   * @param url an Oracle JDBC URL
   */
  @Override
  public void setURL(String url) {
    String db = url.substring(url.lastIndexOf('@') + 1);
    if (db.startsWith("//")) {
      db = db.substring(2);
    }
    super.setURL("jdbc:h2:mem:" + db.replaceAll("[^A-Za-z0-9]", "_") +
                 ";MODE=Oracle;DB_CLOSE_DELAY=-1");
  }
}
