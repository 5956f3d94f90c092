package oracle.mds.internal.persistence.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.db.fcf.MDSDBIOException;
import oracle.mds.internal.persistence.db.platform.AbstractJdbcDriverProvider;
import oracle.mds.persistence.MDSIOException;

/**
 * The connection manager a DatabaseContext names unless it names another. Each connection is a
 * new one from the context's DataSource or, without one, from its JDBC URL: through the data
 * source of the driver provider that knows the URL, else through DriverManager. Closing a
 * connection closes it.
 */
public class JdbcConnectionManager extends ConnectionManager
{
  /**
   * Creates a manager; setDatabaseContext gives it its database.
   */
  public JdbcConnectionManager()
  {
  }

  /**
   * @return false: connections are not pooled, so none is kept to be invalidated
   */
  public boolean allowInvalidateConnection()
  {
    return false;
  }

  /**
   * @return true: every connection is a new one, so work can go on after a failed one
   */
  public boolean isFailoverSupported()
  {
    return true;
  }

  /**
   * Takes the context's DataSource, or makes one from its JDBC URL, user and password.
   * @throws MDSIOException if the context has neither a DataSource nor a JDBC URL
   *         (ERROR_MISSING_PROPERTY), or the provider fails
   */
  public void setDatabaseContext(DatabaseContext dbcontext) throws MDSIOException
  {
    mDatabaseContext = dbcontext;
    setConnectionRetry(dbcontext);
    mDataSource = (DataSource)dbcontext.getProperty(DatabaseContext.DATA_SOURCE);
    mURL = (String)dbcontext.getProperty(DatabaseContext.JDBC_URL);
    mUser = (String)dbcontext.getProperty(DatabaseContext.JDBC_USER);
    mPassword = (String)dbcontext.getProperty(DatabaseContext.JDBC_PASSWORD);
    if (mDataSource == null)
    {
      if (mURL == null)
      {
        throw new MDSIOException(MDSExceptionKey.ERROR_MISSING_PROPERTY,
                                 DatabaseContext.JDBC_URL);
      }
      try
      {
        mDataSource = AbstractJdbcDriverProvider.createDataSource(mUser, mPassword, mURL);
      }
      catch (Exception e)
      {
        throw new MDSDBIOException(e, null, this, false);
      }
    }
  }

  public DatabaseContext getDatabaseContext()
  {
    return mDatabaseContext;
  }

  protected Connection fetchConnection() throws MDSIOException
  {
    try
    {
      return (mDataSource != null) ? mDataSource.getConnection()
                                   : DriverManager.getConnection(mURL, mUser, mPassword);
    }
    catch (SQLException e)
    {
      throw new MDSDBIOException(e, null, this, false);
    }
  }

  protected void releaseConnection(Connection conn) throws MDSIOException
  {
    try
    {
      if (conn != null)
      {
        conn.close();
      }
    }
    catch (SQLException e)
    {
      throw new MDSDBIOException(e, conn, this, false);
    }
  }

  private DatabaseContext mDatabaseContext;
  private DataSource mDataSource;
  private String mURL;
  private String mUser;
  private String mPassword;
}
