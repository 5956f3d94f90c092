package oracle.mds.core;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ContentModelPipeline;

/**
 * The content of an MO that a session may change: it knows whether it is new, whether its
 * session is in update mode and whether it was changed.
 */
public class UpdateableMOContent extends CachedMOContent {

  UpdateableMOContent(MDSInstance mds, MDSContext ctx, MOReference moRef,
                      ContentModelPipeline pipe, boolean isNew) {
    super(mds, ctx, moRef, pipe);
    mNew = isNew;
  }

  @Override
  boolean isMutable() {
    return true;
  }

  boolean isNew() {
    return mNew;
  }

  boolean isUpdateMode() {
    return mUpdateMode;
  }

  boolean isDirty() {
    return mDirty;
  }

  private final boolean mNew;
  private boolean mUpdateMode;
  private boolean mDirty;
}
