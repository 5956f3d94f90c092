package oracle.mds.internal.cache;

import java.util.EnumMap;
import java.util.Map;

import oracle.mds.cust.CacheHint;
import oracle.mds.internal.core.MDSContext;

/**
 * Gives an instance's shared caches, one for each cache hint.
 */
public class CacheProvider {

  /**
   * Makes a provider of bounded caches.
   * @param maxEntries the most entries each cache keeps
   */
  public CacheProvider(int maxEntries) {
    mMaxEntries = maxEntries;
  }

  /**
   * Returns the cache for a hint, made on first use.
   * @param context the context of the caller
   * @param hint how widely the cached values may be shared
   * @return the cache
   */
  public synchronized Cache get(MDSContext context, CacheHint hint) {
    Cache cache = mCaches.get(hint);
    if (cache == null) {
      cache = new SimpleCache<Object, Object>(16, mMaxEntries, true);
      mCaches.put(hint, cache);
    }
    return cache;
  }

  private final int mMaxEntries;
  private final Map<CacheHint, Cache> mCaches =
    new EnumMap<CacheHint, Cache>(CacheHint.class);
}
