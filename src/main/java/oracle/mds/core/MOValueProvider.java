package oracle.mds.core;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.internal.cache.ValueProvider;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ContentModelPipeline;

/**
 * Makes the MO for a cache miss: the base MO itself when the keys are its own pipeline,
 * otherwise an MO over a pipeline of the given builders, of the base MO's class and type.
 */
public class MOValueProvider implements ValueProvider {

  /**
   * Makes the provider.
   * @param context the context of the session that reads
   * @param baseMO the base MO
   */
  public MOValueProvider(MDSContext context, MetadataObject baseMO) {
    mCtx = context;
    mBaseMO = baseMO;
  }

  /** {@inheritDoc} */
  public Object getValue(MDSContext context, List keys) {
    MOContent baseContent = mBaseMO.getMOContent();
    if (keys.equals(baseContent.getPipeline().getBuilderList())) {
      return mBaseMO;
    }
    ContentModelPipeline pipe = new ContentModelPipeline(new ArrayList(keys));
    MOContent moc = new CachedMOContent(baseContent.getMDSInstance(), mCtx,
                                        mBaseMO.getReference(), pipe);
    return MetadataObject.createMO(moc, mBaseMO);
  }

  private final MDSContext mCtx;
  private final MetadataObject mBaseMO;
}
