package oracle.mds.internal.cache;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.internal.model.ContentModelBuilder;
import oracle.mds.naming.DocumentName;

/**
 * Helpers that make the keys the caches compare.
 */
public final class CacheKeyUtil {

  private CacheKeyUtil() {
  }

  /**
   * Returns the key under which the resolver caches the occurrences of an MO name.
   * @param moName the absolute MO name
   * @return the key
   */
  public static String getMOResolverKey(String moName) {
    return "MOResolver:" + moName;
  }

  /**
   * Returns the layer key of a base document: the same for a {@link BaseMOKey} and for the base
   * document builder of the same reference.
   * @param name the base document's name
   * @return the layer key
   */
  public static String getBaseDocKey(DocumentName name) {
    return "base:" + name.getAbsoluteName();
  }

  /**
   * Returns the layer keys for a list of keys: a builder is replaced by its cache key.
   * @param keys builders or plain keys
   * @return the compared form
   */
  static List<Object> toLayerKeys(List keys) {
    List<Object> ret = new ArrayList<Object>(keys.size());
    for (Object key : keys) {
      if (key instanceof ContentModelBuilder) {
        ret.add(((ContentModelBuilder) key).getCacheKey());
      } else {
        ret.add(key);
      }
    }
    return ret;
  }
}
