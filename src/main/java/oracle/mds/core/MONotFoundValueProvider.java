package oracle.mds.core;

import java.util.List;

import oracle.mds.internal.cache.ValueProvider;
import oracle.mds.internal.core.MDSContext;

/**
 * Caches the marker of an MO whose base document does not exist.
 */
public final class MONotFoundValueProvider implements ValueProvider {

  private MONotFoundValueProvider() {
  }

  /**
   * Returns the provider.
   * @return the shared provider
   */
  public static ValueProvider getInstance() {
    return sInstance;
  }

  /** {@inheritDoc} */
  public Object getValue(MDSContext context, List keys) {
    return MetadataObject.MO_NOT_FOUND;
  }

  private static final MONotFoundValueProvider sInstance = new MONotFoundValueProvider();
}
