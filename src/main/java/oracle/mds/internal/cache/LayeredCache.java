package oracle.mds.internal.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mds.internal.core.MDSContext;

/**
 * The MO cache of an instance. Entries are grouped (one group per base MO, see
 * {@link LookupKey}); inside a group an entry is found by its list of layer keys: the base
 * document, then each customization and translation layer. Entries older than the time to live
 * are dropped when met.
 */
public class LayeredCache {

  /**
   * Makes an empty cache.
   * @param minutesToLive how long an entry is kept, 0 for no limit
   */
  public LayeredCache(long minutesToLive) {
    mMillisToLive = minutesToLive * 60000L;
  }

  /**
   * Returns the group of entries for a group key, made if needed.
   * @param groupKey the group key
   * @return the access object to pass to the get methods
   */
  public synchronized Object getCacheAccess(Object groupKey) {
    Map<List<Object>, Entry> group = mGroups.get(groupKey);
    if (group == null) {
      group = new HashMap<List<Object>, Entry>();
      mGroups.put(groupKey, group);
    }
    return group;
  }

  /**
   * Looks an entry up.
   * @param context the context of the lookup
   * @param key the entry's key
   * @param cacheAccess the group from {@link #getCacheAccess}, or null for the common group
   * @return the cached value, or null
   */
  public Object get(MDSContext context, CacheKey key, Object cacheAccess) {
    Map<List<Object>, Entry> group = getGroup(cacheAccess);
    synchronized (group) {
      return lookup(group, key.getLayerKeys());
    }
  }

  /**
   * Looks an entry up, and on a miss caches the value the provider makes.
   * @param context the context of the lookup
   * @param keys the layer keys (builders are compared by their cache keys)
   * @param provider makes the value on a miss
   * @param cacheAccess the group from {@link #getCacheAccess}, or null for the common group
   * @return the cached or new value
   */
  public Object get(MDSContext context, List keys, ValueProvider provider,
                    Object cacheAccess) {
    Map<List<Object>, Entry> group = getGroup(cacheAccess);
    List<Object> layerKeys = CacheKeyUtil.toLayerKeys(keys);
    synchronized (group) {
      Object value = lookup(group, layerKeys);
      if (value == null) {
        value = provider.getValue(context, keys);
        group.put(layerKeys, new Entry(value));
      }
      return value;
    }
  }

  private Map<List<Object>, Entry> getGroup(Object cacheAccess) {
    if (cacheAccess == null) {
      return (Map<List<Object>, Entry>) getCacheAccess(COMMON_GROUP);
    }
    return (Map<List<Object>, Entry>) cacheAccess;
  }

  private Object lookup(Map<List<Object>, Entry> group, List<Object> layerKeys) {
    Entry entry = group.get(layerKeys);
    if (entry == null) {
      return null;
    }
    if (mMillisToLive > 0 &&
        System.currentTimeMillis() - entry.mCreated > mMillisToLive) {
      group.remove(layerKeys);
      return null;
    }
    return entry.mValue;
  }

  private static final class Entry {
    Entry(Object value) {
      mValue = value;
      mCreated = System.currentTimeMillis();
    }
    final Object mValue;
    final long mCreated;
  }

  private static final Object COMMON_GROUP = new Object();

  private final long mMillisToLive;
  private final Map<Object, Map<List<Object>, Entry>> mGroups =
    new HashMap<Object, Map<List<Object>, Entry>>();
}
