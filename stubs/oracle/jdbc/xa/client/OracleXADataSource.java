// Stand-in for the Oracle JDBC driver's XA data source (oracle.jdbc.xa.client.OracleXADataSource),
// which is the maker's and can't be had here. Like the stand-in OracleDataSource, it hands on to
// H2 in Oracle mode, whose data source also makes XA connections.
package oracle.jdbc.xa.client;

import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * An XA data source for an Oracle thin URL, backed by the embedded H2 database the URL names.
 */
public class OracleXADataSource extends OracleDataSource implements XADataSource {
}
