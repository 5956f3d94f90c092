package oracle.mds.internal.persistence.db;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

public final class ConnectionManagerFactory
{
  /**
   *  Creates a ConnectionManager of the class named by
   *  DatabaseContext.CONNECTION_MANAGER_CLASS, loaded through the context
   *  class loader, and sets its database context.
   */
  public static ConnectionManager createConnectionManager(
    DatabaseContext dbcontext) throws MDSException
  {
    // A missing class name makes Class.forName throw, which ends up as the MDSException below.
    String className = (String)dbcontext.getProperty(DatabaseContext.CONNECTION_MANAGER_CLASS);

    try 
    { 
      Thread cThread = Thread.currentThread();
      ClassLoader cl = cThread.getContextClassLoader();
      // Loaded through the context class loader so the named class can come from the application;
      // it needs an accessible no-argument constructor.
      ConnectionManager mgr = (ConnectionManager)(Class.forName(className, true, cl).newInstance());
      mgr.setDatabaseContext(dbcontext);
      return mgr;
    }
    catch (Exception ex)
    {
      // Every failure, including one from setDatabaseContext, is reported with the class name.
      throw new MDSException(ex, MDSExceptionKey.FAILED_TO_INSTANTIATE_CONNMGR, 
                             new Object[]{className});
    }
  }

  private ConnectionManagerFactory()
  {
  }
}
