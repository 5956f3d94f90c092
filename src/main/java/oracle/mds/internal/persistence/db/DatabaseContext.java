package oracle.mds.internal.persistence.db;

import java.util.HashMap;
import java.util.Map;

/**
 * How a store reaches its repository database: the connection manager class, a DataSource or a
 * JDBC URL with user and password, the partition and whether connections may be retried.
 */
public class DatabaseContext
{
  /** The ConnectionManager class name (String); JdbcConnectionManager unless given. */
  public static final String CONNECTION_MANAGER_CLASS = "connection-manager-class";
  /** The DataSource giving the connections; when set, the JDBC URL is not used. */
  public static final String DATA_SOURCE = "data-source";
  /** The JDBC URL (String). */
  public static final String JDBC_URL = "jdbc-url";
  /** The database user (String). */
  public static final String JDBC_USER = "jdbc-userid";
  /** The database password (String). */
  public static final String JDBC_PASSWORD = "jdbc-password";
  /** The repository partition (String). */
  public static final String PARTITION_NAME = "partition-name";
  /** Whether work may be retried on a new connection after a connection failure (Boolean). */
  public static final String RETRY_CONNECTION = "retry-connection";

  /**
   * @param properties the properties, under the keys of this class
   */
  public DatabaseContext(Map<String, ?> properties)
  {
    mProperties = new HashMap<String, Object>(properties);
    if (mProperties.get(CONNECTION_MANAGER_CLASS) == null)
    {
      mProperties.put(CONNECTION_MANAGER_CLASS, JdbcConnectionManager.class.getName());
    }
  }

  /**
   * @param name a key of this class
   * @return the property's value, or null
   */
  public Object getProperty(String name)
  {
    return mProperties.get(name);
  }

  /**
   * @return a text naming the database, user and partition (never the password), for messages
   */
  public String getStringKey()
  {
    Object source = mProperties.get(DATA_SOURCE);
    if (source == null)
    {
      source = mProperties.get(JDBC_URL);
    }
    // A password in the URL (password=..., or user/password@ of an Oracle URL) is hidden; the
    // host stays (AbstractJdbcDriverProvider.getLogSafeJdbcURL masks it, so two databases could
    // share a key).
    return String.valueOf(source).replaceAll("(?i)password=[^;]*", "password=*")
                 .replaceFirst("^(jdbc:oracle:\\w+:[^/@]*)/[^@]*@", "$1/*@") +
           ";user=" + mProperties.get(JDBC_USER) +
           ";partition=" + mProperties.get(PARTITION_NAME);
  }

  private final Map<String, Object> mProperties;
}
