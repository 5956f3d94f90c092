package oracle.mds.persistence;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

/**
 * A failure to read or write the persistent store. It tells whether the
 * connection to the store failed, whether the store allows a retry, and
 * whether a retry was already attempted.
 */
public class MDSIOException extends MDSException {

  /**
   * Construct an exception with a key and the arguments of its message.
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSIOException(MDSExceptionKey key, Object... args) {
    super(key, args);
  }

  /**
   * Construct an exception with a cause, a key and the arguments of its message.
   * @param cause the cause, or null
   * @param key the message key
   * @param args the arguments of the message
   */
  public MDSIOException(Throwable cause, MDSExceptionKey key, Object... args) {
    super(cause, key, args);
  }

  /**
   * @return true if the connection to the store failed
   */
  public boolean connectionFailed() {
    return mConnectionFailed;
  }

  /**
   * @return true if the store allows the operation to be retried
   */
  public boolean retryConnectionEnabled() {
    return mRetryConnectionEnabled;
  }

  /**
   * @return true if a retry was already attempted
   */
  public boolean retryAttempted() {
    return mRetryAttempted;
  }

  /**
   * Record that a retry was attempted.
   */
  public void setRetryAttempted() {
    mRetryAttempted = true;
  }

  /**
   * Record whether the connection failed and whether a retry is allowed.
   * @param connectionFailed true if the connection to the store failed
   * @param retryEnabled true if the store allows a retry
   */
  protected void setConnectionFailure(boolean connectionFailed, boolean retryEnabled) {
    mConnectionFailed = connectionFailed;
    mRetryConnectionEnabled = retryEnabled;
  }

  private boolean mConnectionFailed;
  private boolean mRetryConnectionEnabled;
  private boolean mRetryAttempted;
}
