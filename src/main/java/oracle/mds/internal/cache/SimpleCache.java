package oracle.mds.internal.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded in-memory cache: once it holds its maximum number of entries, the eldest entry (the
 * least recently used one when access order is kept) is dropped.
 */
public class SimpleCache<K, V> implements Cache {

  /**
   * Makes an empty cache.
   * @param initialCapacity the initial capacity of the map
   * @param maxEntries the most entries kept
   * @param accessOrder true to drop the least recently used entry, false the oldest inserted
   */
  public SimpleCache(int initialCapacity, final int maxEntries, boolean accessOrder) {
    mMap = new LinkedHashMap<Object, Object>(initialCapacity, 0.75f, accessOrder) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxEntries;
      }
    };
  }

  /** {@inheritDoc} */
  public synchronized Object get(Object key) {
    return mMap.get(key);
  }

  /** {@inheritDoc} */
  public synchronized void put(Object key, Object value) {
    mMap.put(key, value);
  }

  private final Map<Object, Object> mMap;
}
