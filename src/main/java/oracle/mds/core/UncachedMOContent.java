package oracle.mds.core;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ContentModelPipeline;

import org.w3c.dom.Document;

/**
 * MO content that is built again on every read and never kept; it is never stale.
 */
public class UncachedMOContent extends MOContent {

  /**
   * Makes the content of an MO.
   * @param mds the instance
   * @param ctx the context of the session that reads it
   * @param moRef the MO's reference
   * @param pipe the pipeline that builds it
   */
  public UncachedMOContent(MDSInstance mds, MDSContext ctx, MOReference moRef,
                           ContentModelPipeline pipe) {
    super(mds, ctx, moRef, pipe);
  }

  @Override
  Document getContent() {
    return getPipeline().build(getMDSContext());
  }

  @Override
  long[] getSnapshot() {
    return null;
  }

  @Override
  void clearContent() {
  }

  @Override
  boolean isContentFetched() {
    return false;
  }
}
