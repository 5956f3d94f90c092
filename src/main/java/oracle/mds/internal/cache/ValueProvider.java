package oracle.mds.internal.cache;

import java.util.List;

import oracle.mds.internal.core.MDSContext;

/**
 * Makes the value for a cache miss.
 */
public interface ValueProvider {

  /**
   * Makes the value to be cached under the given layer keys.
   * @param context the context of the lookup
   * @param keys the layer keys, as the caller gave them
   * @return the value
   */
  Object getValue(MDSContext context, List keys);
}
