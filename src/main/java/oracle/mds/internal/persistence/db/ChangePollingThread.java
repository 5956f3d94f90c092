package oracle.mds.internal.persistence.db;

import java.lang.ref.WeakReference;

import oracle.mds.internal.util.MDSDebugLogLevel;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.persistence.MetadataStoreCommunicator;

/*******************************************************************************
 * Daemon thread that does exactly one thing, that is, periodically driving a
 * call to signal changes through a weakly referenced
 * MetadataStoreCommunicator. The thread stops once the communicator has been
 * garbage collected, when it is interrupted or when signalling fails.
 */
public class ChangePollingThread extends Thread
{
  /**
   * Only adds a trace entry before the normal interrupt, so a stop request shows up in the log
   * next to the communicator's name.
   */
  public void interrupt()
  {
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      MDSLogger.trace("ChangePollingThread {0} for communicator " + 
                      "{1}: interrupt()", new Object[] {this,
                                                        mCommunicatorString});
    }
    super.interrupt();
  }
  
  /**
   * Polls for as long as the communicator is still reachable. The interval is read again after
   * every signal, so a changed interval applies to the very next sleep.
   */
  public void run()
  {
    MetadataStoreCommunicator msc = getMetadataStoreCommunicator();    
    
    int timeToSleepInSecs;
    int pollingInterval = 0;
    
    if (msc != null)
    {
      pollingInterval = msc.getPollingInterval();
    }
    
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      MDSLogger.trace("ChangePollingThread {0} for communicator " + 
                      "{1} started, pollingInterval={2}", new Object[] {this,
                                                                        mCommunicatorString,
                                                                        new Integer(pollingInterval)});
    }
    
    while (msc != null)
    {
      try
      {
        // signal all changes to whoever is interested
        msc.signalChanges();
        
        timeToSleepInSecs = msc.getPollingInterval();  
      
        // The polling interval is in seconds; for example, 30 gives a sleep of 30000 ms.
        long timeToSleepInMills = timeToSleepInSecs*BaseReposConstants.MILLIS_PER_SEC;
        
        // Dropping the strong reference for the sleep lets the communicator be garbage collected;
        // holding it here would keep it alive as long as this thread runs.
        msc = null; // release msc before going to sleep
        
        // sleep between checks
        try { 
          Thread.sleep(timeToSleepInMills); 
        }
        catch (InterruptedException ex) { 
          if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
          {
            MDSLogger.trace("ChangePollingThread {0} for communicator " + 
                            "{1} interrupted, stopping", new Object[] {this,
                                                                       mCommunicatorString});
          }
          // Catching InterruptedException clears the thread's interrupt status; calling
          // interrupt() sets it again (and traces) before the thread ends.
          interrupt();
          return;
        }
        
        // Returns null once the communicator has been collected, which ends the loop.
        msc = getMetadataStoreCommunicator(); // get it again if needed
      } catch (Throwable t)
      {
        // Any Throwable, Errors included, ends this thread; nothing is retried.
        if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
        {
          MDSLogger.trace("ChangePollingThread {0} for communicator " + 
                          "{1} failed due to Throwable {2}", new Object[] {this,
                                                                           mCommunicatorString,
                                                                           t});
        }
        MDSLogger.throwing(MDSLogLevel.NOTIFICATION, "ChangePollingThread", "run", t);
        
        // break on any problem including out of memory issues
        break;
      }
    } // while
    
    if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
    {
      MDSLogger.trace("ChangePollingThread {0} for communicator " + 
                      "{1} exiting", new Object[] {this,
                                                   mCommunicatorString});
    }
    
  } // run

  public ChangePollingThread(ThreadGroup group, String name, 
                             MetadataStoreCommunicator msc)
  {
    super(group, name);
    // Daemon, so this thread never keeps the JVM from exiting.
    this.setDaemon(true);
    
    // Only a weak reference is kept, so this thread alone never keeps the communicator alive.
    mMetadataStoreCommunicator = new WeakReference<MetadataStoreCommunicator>(msc);
    
    if (msc  != null)
    {
      // Captured now so trace messages can still name the communicator after it has been
      // collected; stays "<null>" when none was given.
      mCommunicatorString = msc.toString();
    }
    
  }
  
  private MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return mMetadataStoreCommunicator.get();
  }

  private WeakReference<MetadataStoreCommunicator> mMetadataStoreCommunicator;

  private String mCommunicatorString = "<null>";
} // ChangePollingThread
