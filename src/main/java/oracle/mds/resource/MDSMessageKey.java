package oracle.mds.resource;

/**
 * The keys of the log messages and sensor descriptions of this library. The text of a message
 * is plain: its key and its arguments.
 */
public enum MDSMessageKey
{
  /** A notification that a failed repository connection is being retried. */
  CONNECTION_RETRY,
  /** An operation failed; logged with the failure. */
  OPERATION_FAILED,
  /** Describes the counter of base metadata objects found in the cache. */
  PERF_CACHE_HIT_DESC,
  /** Describes the counter of base metadata objects not found in the cache. */
  PERF_CACHE_MISS_DESC,
  /** Describes the timer of query executions. */
  PERF_EXECUTE_QUERY_DESC,
  /** Describes the timer of document reads. */
  PERF_READ_DOCUMENT_DESC,
  /** Describes the timer of document writes. */
  PERF_SAVE_DOCUMENT_DESC
}
