package oracle.mds.core;

/**
 * How a session sees changes committed by others while it runs.
 */
public enum IsolationLevel {
  /** Each read sees the latest committed content. */
  READ_COMMITTED
}
