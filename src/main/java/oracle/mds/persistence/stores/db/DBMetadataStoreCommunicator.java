package oracle.mds.persistence.stores.db;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.mds.change.DocumentChange;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.DocumentChangeProvider;
import oracle.mds.internal.persistence.db.ChangePollingThread;
import oracle.mds.internal.persistence.db.DBDocumentChangeProvider;
import oracle.mds.internal.util.MDSDebugLogLevel;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.internal.util.MDSTracer;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;

/** 
 * Notifies listeners of document changes in database-based 
 * <code>MetadataStores</code>. <code>DBMetadataStoreCommunicator</code> is 
 * analogous to <code>FileMetadataStoreCommunicator</code> for file-based 
 * <code>MetadataStores</code>.
 *
 * <p>One communicator is shared by all <code>DBMetadataStore</code> instances 
 * with the same key. When external change detection is enabled, the 
 * communicator runs a single background <code>ChangePollingThread</code> that 
 * polls for changes at the configured interval (30 seconds by default). 
 * Polling can be switched on and off with {@link #enablePolling(boolean)}.
 * The polling thread is stopped when the last registered store is 
 * unregistered.</p>
 */
final class DBMetadataStoreCommunicator extends MetadataStoreCommunicator 
{
  // //////////////////////////////////////////////////////////////////////////
  //
  //                          STATIC METHODS
  //
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Returns the communicator registered for the key of <code>store</code>,
   * creating and registering a new one if there is none, and registers
   * <code>store</code> with it. Uses the default polling interval and
   * enables external change notification.
   *
   * @param store The <code>DBMetadataStore</code> for which this
   *  <code>DBMetadataStoreCommunicator</code> is valid.
   * @return the communicator shared by all stores with the same key
   */
  static synchronized MetadataStoreCommunicator getOrCreateInstance(
                                                   DBMetadataStore store)
  {
    // The defaults turn external change notification on and use a 30 second polling interval.
    return getOrCreateInstanceInternal(store, DEFAULT_EXTERNAL_CHANGE_NOTIFICATION, 
                                 DEFAULT_POLLING_INTERVAL);
  }

  /**
   * Returns the communicator registered for the key of <code>store</code>,
   * creating and registering a new one if there is none, and registers
   * <code>store</code> with it. An existing communicator is reused even if it
   * was created with different settings.
   *
   * @param store the <code>DBMetadataStore</code> for which this
   *  <code>DBMetadataStoreCommunicator</code> is valid.
   * @param isExternalChangeNotificationEnabled the value passed in to flag 
   *  whether external change detection is enabled; the default is used if 
   *  null.
   * @param pollingInterval the polling interval value passed in to the 
   *  <code>DBMetadataStore</code> instance; the default is used if null.
   * @return the communicator shared by all stores with the same key
   */
  static synchronized MetadataStoreCommunicator getOrCreateInstance(
                       DBMetadataStore store, 
                       Boolean isExternalChangeNotificationEnabled,
                       Integer pollingInterval)
  {
    // Only null falls back to the default. An explicit Boolean.FALSE is kept, so polling stays off
    // for a new communicator.
    if (isExternalChangeNotificationEnabled == null) 
    {
      isExternalChangeNotificationEnabled = DEFAULT_EXTERNAL_CHANGE_NOTIFICATION;
    }
    if (pollingInterval == null)
    {
      pollingInterval= DEFAULT_POLLING_INTERVAL;
    }
    return getOrCreateInstanceInternal(store, isExternalChangeNotificationEnabled, 
                                       pollingInterval);
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  //                          CLASS METHODS
  //
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Retrieves the changes over a connection to one of the registered stores
   * and passes them to the registered listeners, if there are any.
   * The connection is always closed.
   */
  public synchronized void signalChanges()
  {
    List<DocumentChange> changeList = null;
    // The connection is fetched before the try, so a null result returns without reaching the
    // finally that closes it.
    MetadataStoreConnection connection = getConnection();
    if (connection == null) 
    {
      return; // no live registered store
    }
    try
    {
      // If getChanges throws either caught exception, the failure is only logged. changeList stays
      // null and no listener is called.
      changeList = mDocumentChangeProvider.getChanges(connection);
    }
    catch (MDSIOException iOException)
    {
      MDSLogger.throwing(
               MDSLogLevel.NOTIFICATION, this.getClass().getName(),
               "signalChanges", iOException);
    }
    catch (MDSRuntimeException runtimeException)
    {
      MDSLogger.throwing(MDSLogLevel.NOTIFICATION, this.getClass().getName(), 
                         "signalChanges close", runtimeException);
    }
    finally 
    {
      try 
      {
        // The close runs whether or not getChanges failed. A failing close is logged and does not
        // stop already retrieved changes from being fired.
        connection.close();
      }
      catch (MDSRuntimeException closeException)
      {
        MDSLogger.throwing(MDSLogLevel.NOTIFICATION, this.getClass().getName(), 
                           "signalChanges close", closeException);
      }
    }
    if (changeList != null && !changeList.isEmpty())
    {
      // Listeners run after the connection is closed and outside the try. Exceptions they throw
      // are not caught here.
      fireChanges(changeList);
    }
  }

  /**
   * Combines the given in-memory changes with the changes retrieved over
   * <code>connection</code> and passes them to the listeners. Does nothing
   * if there are no subscribers.
   */
  public synchronized void signalChanges(List<DocumentChange> inMemoryDocumentChangeList, 
                                         MetadataStoreConnection connection)
  {
    // With no subscribers, the call returns before any query runs against the connection.
    if (!this.communicatorHasSubscribers()) 
    {
      return;
    }
    List<DocumentChange> sysDocumentChangeList = inMemoryDocumentChangeList;

    try 
    {
      // The connection belongs to the caller and is not closed here. An MDSRuntimeException from
      // getChanges is not caught and reaches the caller.
      sysDocumentChangeList = 
        mDocumentChangeProvider.getChanges(connection, 
                                         inMemoryDocumentChangeList);
    }
    catch (MDSIOException iOException)
    {
      MDSLogger.throwing(
               MDSLogLevel.NOTIFICATION, getClass().getName(), 
               "signalChanges(List,MetadataStoreConnection)",
               iOException);
          // On an I/O failure the in-memory changes passed in are fired alone.
    }
    fireChanges(sysDocumentChangeList); // call the listeners
 }

  /**
   * Sets the polling interval for this communicator. Values that are not
   * positive are ignored.
   * @param seconds The number of seconds between polling operations.
   */
  public synchronized void setPollingInterval(int seconds) 
  {
    // Zero or negative values leave the interval unchanged. For example, setPollingInterval(0) on
    // a communicator with 30 keeps 30.
    if (seconds > 0)
    {
      mPollingInterval = seconds;
    }
  }

  /**
   * Returns the polling interval currently set on this 
   * <code>DBMetadataStoreCommunicator</code> in seconds. 
   * @return the polling interval.
   */
  public synchronized int getPollingInterval() 
  {
    return mPollingInterval;
  }

  /**
   * Dynamically enables/disables polling by creating/destroying the 
   * <code>ChangePollingThread</code>.
   * @param shouldEnable indicates whether polling should be dynamically 
   *   enabled/disabled
   * @return true if a change of state has resulted
   * return false otherwise.
   */

  public synchronized boolean enablePolling(boolean shouldEnable) 
  {
    boolean stateChange = false;

    // The flag is set before the thread check because initializeExternalChangeNotification starts
    // a thread only when the flag is true.
    mIsExternalChangeDetectionEnabled = shouldEnable;
    if (mIsExternalChangeDetectionEnabled)  
    {
      // A live thread counts as already enabled, so enabling twice returns false the second time.
      if (mPollingThread == null || !mPollingThread.isAlive()) 
      {
        initializeExternalChangeNotification();
        stateChange = true;
      }
    }
    else if (mPollingThread != null && mPollingThread.isAlive()) 
    {
      if (MDSLogger.willLog(MDSDebugLogLevel.TRACE)) {
        String msg = "MetadataStoreCommunicator.enablePolling(false) "+
                     "- interrupting polling thread {0}";
        MDSLogger.trace(msg, new Object[] {mPollingThread});
      }
      // The reference is cleared after interrupting, so a later enablePolling(true) sees null and
      // creates a new thread.
      mPollingThread.interrupt();
      mPollingThread = null;
      stateChange = true;
    }
    return stateChange;
  }

  
  // //////////////////////////////////////////////////////////////////////////
  //
  //                          INSTANCE METHODS
  //
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Starts the <code>ChangePollingThread</code> if external change detection
   * is enabled and no thread has been started yet.
   */
  protected synchronized void initializeExternalChangeNotification() 
  {
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      String msg = "MetadataStoreCommunicator.initializeExternalChangeNotification()"+
                   " - communicator {0}, polling thread {1}, "+
                   "externalChangeDetectionEnabled {2}";
      MDSLogger.trace(msg, new Object[] {this, mPollingThread, mIsExternalChangeDetectionEnabled});
    }

    // This is a no-op when a live thread exists or detection is disabled. Callers may invoke it
    // repeatedly.
    if ((mPollingThread == null || !mPollingThread.isAlive()) && mIsExternalChangeDetectionEnabled) 
    {
      // The polling thread joins the calling thread's group. Its name carries the store key so
      // that each communicator's thread can be told apart.
      ThreadGroup parentThreadGroup = Thread.currentThread().getThreadGroup();
      String name = THREAD_NAME_PREFIX + "-" + this.getStoreKey();
      mPollingThread = new ChangePollingThread(parentThreadGroup, name,
                                           this);
      mPollingThread.start();
    }
  }

  /**
   * Associates a store with this communicator.
   * The store list is guarded by a lock.
   */
  void registerStoreWithCommunicator(DBMetadataStore store)
  {
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      MDSLogger.trace(
          "MetadataStoreCommunicator " + this + " " +
          "registerStoreWithCommunicator" +
          "(" + MDSTracer.getObjectIdString(store)
              + " [key=" + store.getKey() + "]" + ")", null);
    }

    // Only mStoreLock is taken here, not this object's monitor. Weak references let a store be
    // garbage collected while it is still registered.
    synchronized (mStoreLock)
    {
      mStoreList.add(new WeakReference(store));
    }
  }

  /**
   * Removes the store from the store list, dropping collected references,
   * and stops the polling thread when no stores remain.
   * Thread safe using a lock.
   */
  synchronized void unregisterStoreWithCommunicator(DBMetadataStore store)
  {
    // This method holds this object's monitor and then mStoreLock. signalChanges does the same
    // through getConnection, so the shown code always takes the two locks in that order.
    boolean tracing = MDSLogger.willLog(MDSDebugLogLevel.TRACE);
    int storeCount = 0;
    boolean removedOne = false;
    String callDetails = null;
    WeakReference<DBMetadataStore> storeRef;

    if (tracing)
    {
      callDetails = "MetadataStoreCommunicator " + this + " " +
          "unregisterStoreWithCommunicator" +
          "(" + MDSTracer.getObjectIdString(store) + 
          " [key=" + store.getKey() + "]" + ")";
    }
    synchronized (mStoreLock)
    {
      for (Iterator<WeakReference<DBMetadataStore>> itr = mStoreList.iterator(); 
           itr.hasNext();)
      {
        storeRef = itr.next();
        DBMetadataStore oldStore = storeRef.get();
        if (oldStore != null)
        {
          // Only the first live entry for the store is removed. A store registered twice leaves
          // one entry behind, and that entry counts toward storeCount.
          if (!removedOne && oldStore == store)
          {
            if (tracing)
            {
              MDSLogger.trace(callDetails + ": removing requested store", null);
            }
            itr.remove(); // remove weakReference.get()
            removedOne = true;
          }
          else
          {
            ++storeCount;
          }
        }
        else
        {
          // Entries whose store was collected are purged during the same pass and are not counted.
          itr.remove(); // remove garbage collected reference 
        }
      }
      if (!removedOne && tracing)
      {
        MDSLogger.trace(callDetails + 
            ": WARNING - found no store to unregister", null);
      }
      // storeCount holds the live stores that remain after the removal. The thread is stopped when
      // it reaches zero, even if the requested store was not found.
      if (storeCount == 0 && mPollingThread != null)
      {
        if (tracing)
        {
          MDSLogger.trace(callDetails + ": no more registered stores, " +
                          "interrupting polling thread {1}",
                          new Object[] {store, mPollingThread} );
        }
        mPollingThread.interrupt();
        mPollingThread = null;
      }
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // 
  //                         PRIVATE STATIC METHOD
  // 
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Looks up the communicator registered for the key of <code>store</code>
   * and creates and registers a new one if none is found. An existing
   * communicator is reused even when its settings differ from the given
   * ones. In either case <code>store</code> is registered with the returned
   * communicator.
   *
   * @param store The <code>DBMetadataStore</code> that was just constructed 
   *  and for which this <code>MetadataStoreCommunicator</code> will be configured.
   * @param externalChangeNotificationEnabled The value that determines whether 
   *  or not external change detection is enabled.
   * @param pollingInterval The value that will be used as the polling interval 
   * @return the <code>MetadataStoreCommunicator</code> instance to associate 
   *  with this store; this may or may not be a previously created instance  
   */
  private static MetadataStoreCommunicator getOrCreateInstanceInternal(
                            DBMetadataStore store, 
                            boolean externalChangeNotificationEnabled, 
                            int pollingInterval) 
  {
    List<String> key = store.getKey();
    String callDetails = null;
    boolean tracing = MDSLogger.willLog(MDSDebugLogLevel.TRACE);

    if (tracing)
    {
      callDetails = 
                new StringBuilder()
                                   .append("DBMetadataStoreCommunicator" +
                                               ".getOrCreateInstanceInternal for store ") 
                                               .append(MDSTracer.getObjectIdString(store))
                                               .append("[key=") 
                                               .append(store.getKey()).append("]")
                                               .append(", externalChangeNotificationEnabled ") 
                                               .append(externalChangeNotificationEnabled)
                                               .append(", pollingInterval ")
                                               .append(pollingInterval).toString();
    }

    MetadataStoreCommunicator communicator = 
        getInstance(key, DBMetadataStoreCommunicator.class.getName());

    // The first store for a key fixes the settings. Later stores with other settings reuse this
    // communicator unchanged; the else branch only traces whether the settings match.
    if (communicator == null)
    {
      communicator = new DBMetadataStoreCommunicator(store.getKey(), 
                                                 externalChangeNotificationEnabled,
                                                 pollingInterval);
      if (tracing)
      {
        MDSLogger.trace(
            new StringBuilder().append(callDetails)
                                              .append(": found no existing communicator, ")
                                              .append("created {0}").toString(), 
                                              new Object[] {communicator});
      }
      // The communicator is stored under the store's key, so later stores with an equal key find
      // it through getInstance.
      putInstance(key, communicator);
    }
    else if (tracing)
    {
      DBMetadataStoreCommunicator comm = (DBMetadataStoreCommunicator) communicator;

      if (comm.mIsExternalChangeDetectionEnabled == externalChangeNotificationEnabled && 
          comm.mPollingInterval == pollingInterval)
      {
        String msg = new StringBuilder().append(callDetails)
          .append(": using  existing communicator ")
          .append("{0}") .append(" with matching externalChangeNotificationEnabled ")
          .append("and pollingInterval").toString();

        MDSLogger.trace(msg, new Object[] {comm});
      }
      else 
      {
        String msg = new StringBuilder().append(callDetails)
          .append(": BUG 8530960 - using  existing communicator ")
          .append("{0}" ) 
          .append(" with MISMATCHED externalChangeNotificationEnabled")
          .append("{1} or pollingInterval {2}").toString();
        Boolean existingChangeDetection = comm.mIsExternalChangeDetectionEnabled;

        MDSLogger.trace(msg, new Object[] {comm, existingChangeDetection, comm.mPollingInterval});
      }
    }
    ((DBMetadataStoreCommunicator)communicator).registerStoreWithCommunicator(store);
    // Polling stopped with the last store; a new store resumes it for the listeners still there.
    if (((DBMetadataStoreCommunicator)communicator).communicatorHasSubscribers())
    {
      ((DBMetadataStoreCommunicator)communicator).initializeExternalChangeNotification();
    }
    return communicator;
  }

  // //////////////////////////////////////////////////////////////////////////
  // 
  //                       PRIVATE UTILITY METHODS
  // 
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Returns a connection to the first registered <code>DBMetadataStore</code>
   * that has not been garbage collected or released.
   *
   * @return a <code>MetadataStoreConnection</code>, or null if no such store
   *  is registered
   */
  private MetadataStoreConnection getConnection()
  {
    // Registration and unregistration also take mStoreLock, so the list cannot change during this
    // scan.
    synchronized (mStoreLock)
    {
      for (Iterator storeIterator = mStoreList.iterator(); 
           storeIterator.hasNext();)
      {
        WeakReference<DBMetadataStore> ref = 
          (WeakReference)storeIterator.next();
        DBMetadataStore store = ref.get();
        // Collected or released stores are skipped. null is returned only when no registered store
        // is usable.
        if (store != null && !(store.isReleased()) )
        {
          return (store.getConnection());
        }
      }
    }
    return null;
  }

  /**
   * Private constructor for private 
   * <code>getOrCreateInstanceInternal</code>
   */
  private DBMetadataStoreCommunicator(List<String> key, 
                                      boolean externalChangeNotificationEnabled, 
                                      int pollingInterval) 
  {
    super(key);
    // A positive interval is used as given. A non-positive one becomes 30. For example,
    // (true, -5) and (false, 0) give 30.
    mIsExternalChangeDetectionEnabled = externalChangeNotificationEnabled;
    // Use a positive polling interval as given; otherwise fall back to the
    // default.
    if (pollingInterval > 0)
    {
      mPollingInterval = pollingInterval;
    }
    else
    {
      mPollingInterval = DEFAULT_POLLING_INTERVAL;
    }
    mDocumentChangeProvider = new DBDocumentChangeProvider();
  }

  // //////////////////////////////////////////////////////////////////////////
  // 
  //                         PRIVATE CONSTANTS AND VARIABLES
  // 
  // //////////////////////////////////////////////////////////////////////////

  /**
	 * Polling interval in seconds.
	 */  
  private int mPollingInterval;
  private boolean mIsExternalChangeDetectionEnabled;
  /**
   * Guarded by this object's monitor. null means no thread was started or the last one was
   * interrupted and dropped.
   */
  private ChangePollingThread mPollingThread; 
  private DocumentChangeProvider mDocumentChangeProvider;
  /**
   * Guarded by mStoreLock. It may hold stale references until unregisterStoreWithCommunicator
   * purges them.
   */
  private List<WeakReference<DBMetadataStore>> mStoreList = 
    new ArrayList<WeakReference<DBMetadataStore>>();

  /**
   * defaults used when no value is supplied
   */ 
  static final int DEFAULT_POLLING_INTERVAL = 30;
  static final boolean DEFAULT_EXTERNAL_CHANGE_NOTIFICATION = true;
  private final Object mStoreLock = new Object();
  /**
   * prefix used in name of thread managed by this object
   */
  private static final String THREAD_NAME_PREFIX = "MDSPollingThread";
}
