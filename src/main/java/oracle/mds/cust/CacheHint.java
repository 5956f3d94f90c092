package oracle.mds.cust;

/**
 * Tells how widely the layers a customization class gives may be shared in the cache.
 */
public enum CacheHint {
  /** The layer value is the same for all users. */
  ALL_USERS,
  /** The layer value depends on the user. */
  USER
}
