package oracle.mds.core;

/**
 * When an MO's documents were last changed, and whether content read earlier is stale.
 */
public final class LastModifiedStatus {

  LastModifiedStatus(long lastModified, boolean stale) {
    mLastModified = lastModified;
    mStale = stale;
  }

  /**
   * Returns the latest modification time of the MO's documents.
   * @return the time in milliseconds
   */
  public long getLastModified() {
    return mLastModified;
  }

  /**
   * Returns whether a document changed since the content was read.
   * @return true when stale
   */
  public boolean isStale() {
    return mStale;
  }

  private final long mLastModified;
  private final boolean mStale;
}
