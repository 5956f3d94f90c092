package oracle.mds.internal.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named tracer over a plain <code>java.util.logging</code> logger "oracle.mds.trace.NAME".
 * A tracer traces when its logger lets FINE messages through.
 */
public final class MDSTracer
{
  /** Traces how the change list records customization updates. */
  public static final MDSTracer CUST_UPDATE = new MDSTracer("custupdate");

  /** Traces query executions. */
  public static final MDSTracer QUERY = new MDSTracer("query");

  /** Traces the decisions whether an element or attribute is customizable. */
  public static final MDSTracer IS_CUST = new MDSTracer("iscust");

  private MDSTracer(String name)
  {
    mLogger = Logger.getLogger("oracle.mds.trace." + name);
  }

  /**
   * @return true if this tracer's messages are written
   */
  public boolean willTrace()
  {
    return mLogger.isLoggable(Level.FINE);
  }

  /**
   * Write a trace message.
   * @param msg the message, with {0}-style placeholders for the arguments
   * @param args the arguments
   */
  public void trace(String msg, Object... args)
  {
    mLogger.log(Level.FINE, msg, args);
  }

  /**
   * A string that tells one object from another in traces: its class name and identity hash.
   * @param obj the object, or null
   * @return "null", or the class name, "@" and the identity hash code in hex
   */
  public static String getObjectIdString(Object obj)
  {
    if (obj == null)
    {
      return "null";
    }
    return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
  }

  private final Logger mLogger;
}
