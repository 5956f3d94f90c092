package oracle.mds.internal.persistence.db;

import java.lang.management.ManagementFactory;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.MDSProperties;
import oracle.mds.internal.persistence.db.fcf.MDSDBIOException;
import oracle.mds.internal.persistence.db.platform.DBPlatform;
import oracle.mds.internal.util.MDSDebugLogLevel;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.resource.MDSMessageKey;

/**
 * Base for connection sources: subclasses fetch and release connections, while this class turns
 * auto-commit off, picks the DB platform and records open connections for leak reports and the
 * optional MBean.
 */
public abstract class ConnectionManager {

  protected ConnectionManager()
  {
    // Tracking is decided once per manager; turning TRACE on later does not track connections of
    // managers already built.
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      mTrackOpenConnections = true;
    }
    
    // Call the connection manager hook if the connection manage is enabled
    if (sConMgr != null)
    {
      sConMgr.constructConnectionManager();
    }
  }

  /**
   * Sets the debug connection timeout that is applied to connections
   * obtained afterwards. 
   * @param nSeconds Number of seconds for the timeout. Any value less than
   * 0 sets that timeout feature off.
   */
  public static void setDebugConnectionTimeoutValue(int nSeconds)
  {
    if (nSeconds < 0)
    {
      // Any negative value maps to NO_TIMEOUT (-1); for example, -5 becomes -1. Zero is kept and
      // passed to the platform. The value is static and applies to every manager.
      nSeconds = ConnectionManager.NO_TIMEOUT;
    }
    sDebugConnectionTimeout = nSeconds;
  }
  
  public abstract boolean allowInvalidateConnection();

  /**
   * The connection is always released in the finally block, even when recording the close fails;
   * such a failure is rethrown as MDSDBIOException after the release.
   */
  public final void closeConnection(Connection conn) throws MDSIOException
  {
    try
    {
      //Chain the MBean to check the connection got closed
      if (null != sConMgr && conn != null && !conn.isClosed())
      {
        // Let the MBean record that the connection is closed
        try
        {
          sConMgr.closeCon(conn);
        }
        catch (Exception e)
        {
          // dont throw any exceptions since the close of the connection must succeed
          if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
          {
            MDSLogger.trace("Caught exception in ConnectionManager.closeConnection(): " + e, null);
          }
        }
      }

      if (mTrackOpenConnections)
      {
        if (conn != null)
        {
          // The two lists are parallel: index i of mOpenConnectionsStack holds the acquisition
          // trace of the i-th tracked connection. Both must change at the same index under this
          // lock.
          synchronized(mOpenConnections)
          {
	     int i = 0;
             Iterator<Connection> ei = mOpenConnections.iterator();
             while(ei.hasNext())
             {
                Connection entry = ei.next();
                // Compared by identity, and only the first match is removed.
                if (entry == conn)
                {
                  ei.remove();
                  mOpenConnectionsStack.remove(i);
		  break;
                }
                i++;
             }
          }
        }
      }
    }
    catch(Exception e)
    {
      throw new MDSDBIOException(e, conn, this, false); 
    }
    finally
    {
      releaseConnection(conn);
    }
  }

  /**
   * A null connection is ignored.
   */
  public void commit(Connection conn)
          throws MDSIOException
  {
    try 
    {
      if (conn != null)
        conn.commit();
    }
    catch (SQLException se)
    {
      // Global transaction errors get the GLOBAL_TXN_ERR key with the context's string key; all
      // other SQL errors are wrapped without it.
      if(mDBPlatform.isGlobalTransErr(se))
      {
        throw new MDSDBIOException(se, MDSExceptionKey.GLOBAL_TXN_ERR,
                                  new Object[] {getDatabaseContext().getStringKey()},
                                  conn, this, false); 
      }
      
      throw new MDSDBIOException(se, conn, this, false); 
    }
  }
  
  /**
   * Order matters: auto-commit is turned off first, then the platform is detected from the first
   * connection ever obtained and reused for all later ones.
   */
  public final Connection getConnection() throws MDSIOException
  {
    Connection conn = fetchConnection();
    try 
    {
      conn.setAutoCommit(false);
      
      if (mDBPlatform == null)
      {
        mDBPlatform = DBPlatform.getImplementation(conn);
      }
      
      // for debug
      if (sDebugConnectionTimeout != NO_TIMEOUT)
      {
        // The debug timeout is applied to every connection handed out while it is set.
        mDBPlatform.setConnectionTimeoutProperty(conn, sDebugConnectionTimeout);
      }
    }
    catch (SQLException sqlEx)
    {
      // The error is made before the release, which may close the connection it inspects.
      MDSDBIOException ex = new MDSDBIOException(sqlEx, conn, this, false);
      releaseConnection(conn);
      throw ex;
    }

    // Call the connection manager hook if the connection manage is enabled
    if (sConMgr != null)
    {
      // A fresh Throwable captures the caller's stack, showing where a leaked connection was
      // obtained.
      sConMgr.getCon(conn, (new Throwable()).getStackTrace());
    }
    
    if (mTrackOpenConnections)
    {
      synchronized(mOpenConnections)
      {
        mOpenConnections.add(conn);
        mOpenConnectionsStack.add(new Throwable().getStackTrace()); 
      }
    }
    
    return conn;
  }

  public abstract void setDatabaseContext(DatabaseContext dbcontext) throws MDSIOException;

  public abstract DatabaseContext getDatabaseContext();
  
  /**
   * Runs at garbage collection: prints any connections still tracked and lowers the MBean count of
   * live managers.
   */
  public void finalize()
  {
    if (mTrackOpenConnections)
    {
      reportOpenConnections();
    }

    // Call the connection manager hook that was enabled (if not null)
    if (sConMgr != null)
    {
      sConMgr.finalizeConnectionManager();
    }
  }

  public DBPlatform getDBPlatform()
  {
    return(mDBPlatform);
  }

  protected abstract Connection fetchConnection() throws MDSIOException;

  protected abstract void releaseConnection(Connection conn) throws MDSIOException;

  /**
   * Null or already closed connections are skipped.
   */
  protected void rollback(Connection conn) throws MDSIOException
  {
    try 
    { 
      if (conn != null && !conn.isClosed())
      {
        conn.rollback();
      }
    }
    catch (SQLException se)
    {
      if(mDBPlatform.isGlobalTransErr(se))
      {
        throw new MDSDBIOException(se, MDSExceptionKey.GLOBAL_TXN_ERR,
                                  new Object[] {getDatabaseContext().getStringKey()},
                                  conn, this, false); 
      }
      
      throw new MDSDBIOException(se, conn, this, false); 
    }
  }
  
  /**
   * Sets the connection retry flag from the database context.
   * @param dbContext database context containing the RETRY_CONNECTION setting.
   */
  protected synchronized void setConnectionRetry(DatabaseContext dbContext)
  {
    Object retry = dbContext.getProperty(DatabaseContext.RETRY_CONNECTION);
    
    if (retry != null)
    {
      boolean enabled = ((Boolean)retry).booleanValue();

      if (isFailoverSupported())
      {
        setConnectionRetryEnabled(enabled);
      }
      else
      {
        if (enabled && MDSLogger.willLog(MDSDebugLogLevel.WARNING))
        {
          MDSLogger.warning(MDSExceptionKey.CONNECTION_RETRIES_NOT_SUPPORTED,
                            new Object[] { dbContext.getStringKey() });
        }
        setConnectionRetryEnabled(false);
      }
    }
  }
  
  public abstract boolean isFailoverSupported();

  private int getOpenConnectionCount()
  {
    return mOpenConnections.size();
  }

  /**
   * Prints the stack traces of the connections that were never closed.
   */
  private void reportOpenConnections()
  {
    // Report all connection leaks to stdout first
    if (mOpenConnections.size() > 0)
    {
      // Leaks are printed to stdout, numbered from 1 in the order the connections were obtained.
      System.out.println("*** " + mOpenConnections.size()+ " Repository connection leak(s) found!!");
      Collection<StackTraceElement[]> stackFrames = mOpenConnectionsStack;
      Iterator<StackTraceElement[]> iter = stackFrames.iterator();
      int i = 1;
      StringBuilder stackBuf = new StringBuilder(1000);
      while (iter.hasNext())
      {
        StackTraceElement[] stackElems = iter.next();
        // One buffer is reused for every connection's report.
        stackBuf.setLength(0);
        stackBuf.append("Unclosed Repository Connection # " + i++ + "\n");
        for (int j = 0; j < stackElems.length; j++)
        {
          stackBuf.append("\t" + stackElems[j] + "\n");
        }
        stackBuf.append("\n");
        System.out.println(stackBuf.toString());
      }
    }
  }

  public synchronized boolean getConnectionRetryEnabled()
  {
    return mConnectionRetryEnabled;
  }

  public synchronized void setConnectionRetryEnabled(boolean b)
  {
    mConnectionRetryEnabled = b;
  }

  /**
   * Defaults are one attempt with no delay; subclasses may override them.
   */
  public int getMaxRetries()
  {
    return 1;
  }

  public int getRetryDelay()
  {
    return 0;
  }

  /*****************************************************************************
   * Interface that defines the MBean API to collect the state of the 
   * connection manager.
   */
  public interface ConMgrMBean {
    int getConnectionCount();
    int getConnectionManagerCount();
    int getOpenConnectionCount();
    int getOpenConnectionManagerCount();
    String[] getOpenConnections();
  }
  
  /*****************************************************************************
   * The MBean class that collects the state of the connection managers.
   */
  public static class ConMgr implements ConMgrMBean {
    
    /*************************************************************************
     * Constructor. Registers the MBean in the Platform MBean server.
     */
    public ConMgr() {
      final Object bean = this;
      
      try {
        // Registration runs privileged so it can succeed under a security manager. A failure is
        // only logged; counting still goes on without JMX exposure.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer() ;
            mbs.registerMBean(bean, new ObjectName(MBEAN_NAME));
            return null;
          }
        });
      }
      catch (Exception ex)
      {
        MDSLogger.logThrowable(MDSLogLevel.ERROR, getClass().getName(), "register",
                               "oracle.mds.resource.MDSErrors", MDSMessageKey.OPERATION_FAILED,
                               null, ex);
      }
      MDSLogger.exiting(getClass().getName(), "constructor");
    }
    
    /**
     * 
     * @return the total number of connections obtained.
     */
    public int getConnectionCount() { return mConCount.get(); }
    /**
     * 
     * @return the number of connection managers created.
     */
    public int getConnectionManagerCount() { return mConMgrCount.get(); }
    /**
     * 
     * @return the number of currently open connections.
     */
    public int getOpenConnectionCount() { return mOpenConCount.get(); }
    /**
     * 
     * @return the number of connection managers not yet finalized.
     */
    public int getOpenConnectionManagerCount() { return mOpenConMgrCount.get(); }
    /**
     * 
     * @return the names and stack traces of all open connections.
     */
    public String[] getOpenConnections() {
      int hashSize = mConMap.size();
      // Capacity assumes about ten lines per connection; for example, 3 open connections reserve
      // 30 slots.
      ArrayList<String> res = new ArrayList<String>(hashSize*10);
      
      // Iterate over the map with the content of open connections
      Iterator<Map.Entry<String,StackTraceElement[]>> iter = mConMap.entrySet().iterator();
      // Output per connection is its name, then its trace lines, then a " " separator.
      while (iter.hasNext()) {
        Map.Entry<String,StackTraceElement[]> entry = iter.next();
        StackTraceElement[] stes = entry.getValue();
        res.add(entry.getKey()); // add the connection name
        for (int j = 0; j < stes.length; j++) {
          res.add(stes[j].toString()); // add the stack trace per connection
        }
        res.add(" "); // add a separator between connection traces
      }
      // The zero-length array only fixes the element type; toArray allocates the right size.
      return res.toArray(STRING_ARRAY);
    }

    /**
     * Method called when a connection is closed. 
     * @param conn Connection to be closed.
     */
    public void closeCon(Connection conn) {
      mOpenConCount.decrementAndGet();
      // Keyed by toString(), so connections with equal strings share one entry.
      mConMap.remove(conn.toString());
    }

    public void constructConnectionManager()
    { 
      mConMgrCount.incrementAndGet(); 
      mOpenConMgrCount.incrementAndGet(); 
    }

    public void finalizeConnectionManager()
    { 
      mOpenConMgrCount.decrementAndGet(); 
    }

    /**
     * Called when obtaining a connection from the underlying pool
     * @param conn Connection to obtain
     * @param sTrace Current stack trace associated to this connection
     */
    public void getCon(Connection conn, StackTraceElement[] sTrace) {
      mConCount.incrementAndGet();  // total number of connections obtained
      mOpenConCount.incrementAndGet();  // add the number of open connections
      mConMap.put(conn.toString(), sTrace);
    }

    // Item accounting for connections and connections in use
    private AtomicInteger mConCount = new AtomicInteger();
    private AtomicInteger mConMgrCount = new AtomicInteger();
    private AtomicInteger mOpenConCount = new AtomicInteger(); 
    private AtomicInteger mOpenConMgrCount = new AtomicInteger();
    // Open connections map
    private ConcurrentMap<String,StackTraceElement[]> mConMap = new ConcurrentHashMap<String,StackTraceElement[]>();

    private static final String[] STRING_ARRAY = new String[0];
  } // end of ConMgr MBean class

  private List<Connection> mOpenConnections = new LinkedList<Connection>();
  private List<StackTraceElement[]> mOpenConnectionsStack = new LinkedList<StackTraceElement[]>();
  private boolean mTrackOpenConnections;
  private boolean mConnectionRetryEnabled;
  private DBPlatform mDBPlatform;
  public static final String MBEAN_NAME = "com.oracle.mds:name=DBConnections";
  private static final int NO_TIMEOUT = -1;
  private static int sDebugConnectionTimeout = NO_TIMEOUT;
  /**
   * The MBean exists only when the MDS MBean property is set, and it is created during class
   * initialization.
   */
  private static ConMgr sConMgr = MDSProperties.getMBeanProperty() == null ? 
                                   null : new ConMgr();
  private static final String RETRY_ENABLED_LABEL = "RETRY_ENABLED";
}
