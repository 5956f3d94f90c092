package oracle.mds.internal.cache;

import java.util.Collections;
import java.util.List;

import oracle.mds.core.MOReference;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.persistence.PManager;

/**
 * The key of a base MO: it matches the one-builder list of the MO's base pipeline.
 */
public class BaseMOKey implements CacheKey {

  /**
   * Makes the key of a base MO.
   * @param moRef the MO's reference
   * @param context the context of the lookup
   * @param pManager the persistence manager the MO is read through
   */
  public BaseMOKey(MOReference moRef, MDSContext context, PManager pManager) {
    mKeys = Collections.<Object>singletonList(CacheKeyUtil.getBaseDocKey(moRef.getMOName()));
  }

  /** {@inheritDoc} */
  public List<Object> getLayerKeys() {
    return mKeys;
  }

  private final List<Object> mKeys;
}
