package oracle.mds.internal.model;

import java.util.Arrays;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.persistence.PContext;

import org.w3c.dom.Document;

/**
 * One customization layer followed by the translation of that layer's document.
 */
public class CustTransContentBuilder extends ContentModelBuilder {

  /**
   * Pairs a layer with its translation.
   * @param custBuilder the layer's builder
   * @param transBuilder the builder of the layer document's translation
   */
  public CustTransContentBuilder(CustDocBuilder custBuilder,
                                 TranslationDocBuilder transBuilder) {
    mCust = custBuilder;
    mTrans = transBuilder;
  }

  /**
   * Returns the translation's builder.
   * @return the translation builder
   */
  public TranslationDocBuilder getTranslationDocBuilder() {
    return mTrans;
  }

  /** {@inheritDoc} */
  public MOPart getMOPart(PContext pContext) {
    return mCust.getMOPart(pContext);
  }

  /** {@inheritDoc} */
  public MOPartContent getMOPartContent(PContext pContext) {
    return mCust.getMOPartContent(pContext);
  }

  /** {@inheritDoc} */
  public Document build(MDSContext context, Document content) {
    return mTrans.build(context, mCust.build(context, content));
  }

  /** {@inheritDoc} */
  public Object getCacheKey() {
    return Arrays.asList(mCust.getCacheKey(), mTrans.getCacheKey());
  }

  private final CustDocBuilder mCust;
  private final TranslationDocBuilder mTrans;
}
