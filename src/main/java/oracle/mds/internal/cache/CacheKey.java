package oracle.mds.internal.cache;

import java.util.List;

/**
 * A key of the layered cache given as its list of layer keys.
 */
public interface CacheKey {

  /**
   * Returns the layer keys, first layer first, in the form the layered cache compares.
   * @return the layer keys
   */
  List<Object> getLayerKeys();
}
