package oracle.mds.internal.model;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.persistence.PContext;

import org.w3c.dom.Document;

/**
 * One step of an MO's content pipeline: the base document, or one layer laid over it. Builders
 * are also the layer keys of the MO cache, and compare by {@link #getCacheKey()}.
 */
public interface ContentModelBuilder {

  /**
   * Returns the part of the document this builder reads.
   * @param pContext the persistence context
   * @return the part
   */
  MOPart getMOPart(PContext pContext);

  /**
   * Looks the builder's document up now.
   * @param pContext the persistence context
   * @return its content, or null when the document does not exist
   */
  MOPartContent getMOPartContent(PContext pContext);

  /**
   * Builds this step: the base builder makes the content, the others change it in place.
   * @param context the context of the read
   * @param content the content built so far (null for the base builder)
   * @return the content after this step
   */
  Document build(MDSContext context, Document content);

  /**
   * Returns the value this builder is compared by as a cache layer key.
   * @return the key
   */
  Object getCacheKey();
}
