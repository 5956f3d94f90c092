package oracle.mds.internal.cache;

/**
 * A map-like cache of values by key.
 */
public interface Cache {

  /**
   * Returns the value cached under a key.
   * @param key the key
   * @return the value, or null when nothing is cached under the key
   */
  Object get(Object key);

  /**
   * Caches a value under a key.
   * @param key the key
   * @param value the value
   */
  void put(Object key, Object value);
}
