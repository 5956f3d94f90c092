package oracle.mds.core;

import java.net.URL;

import javax.xml.namespace.QName;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.mopart.MOPart;

/**
 * The content of an MO read from a URL, with its type and MDX part known in advance.
 */
public class SimpleMOContent extends CachedMOContent {

  /**
   * Makes the content.
   * @param mds the instance
   * @param ctx the context of the session that reads it
   * @param moRef the MO's reference
   * @param pipe the pipeline that builds it
   * @param rootQName the QName of the document's root element, or null
   * @param mdxPart the MDX document's part, or null
   * @param baseUrl the URL the base document is read from
   */
  public SimpleMOContent(MDSInstance mds, MDSContext ctx, MOReference moRef,
                         ContentModelPipeline pipe, QName rootQName, MOPart mdxPart,
                         URL baseUrl) {
    super(mds, ctx, moRef, pipe);
    mRootQName = rootQName;
    mMdxPart = mdxPart;
  }

  @Override
  MOPart getMdxMoPart() {
    return mMdxPart;
  }

  @Override
  QName getRootQName() {
    return mRootQName != null ? mRootQName : super.getRootQName();
  }

  private final QName mRootQName;
  private final MOPart mMdxPart;
}
