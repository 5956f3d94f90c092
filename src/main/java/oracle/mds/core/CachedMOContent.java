package oracle.mds.core;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ContentModelPipeline;

import org.w3c.dom.Document;

/**
 * MO content that is built once and kept (with the cached MO) until a document of it changes
 * and a staleness check drops it.
 */
public class CachedMOContent extends MOContent {

  /**
   * Makes the content of an MO.
   * @param mds the instance
   * @param ctx the context of the session that reads it
   * @param moRef the MO's reference
   * @param pipe the pipeline that builds it
   */
  public CachedMOContent(MDSInstance mds, MDSContext ctx, MOReference moRef,
                         ContentModelPipeline pipe) {
    super(mds, ctx, moRef, pipe);
  }

  @Override
  synchronized Document getContent() {
    if (mContent == null) {
      long[] times = getCurrentTimes();
      mContent = getPipeline().build(getMDSContext());
      mSnapshot = times;
    }
    return mContent;
  }

  @Override
  synchronized long[] getSnapshot() {
    return mSnapshot;
  }

  @Override
  synchronized void clearContent() {
    mContent = null;
    mSnapshot = null;
  }

  @Override
  synchronized boolean isContentFetched() {
    return mContent != null;
  }

  private Document mContent;
  private long[] mSnapshot;
}
