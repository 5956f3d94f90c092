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
public abstract class ContentModelBuilder {

  /**
   * Returns the part of the document this builder reads.
   * @param pContext the persistence context
   * @return the part
   */
  public abstract MOPart getMOPart(PContext pContext);

  /**
   * Looks the builder's document up now.
   * @param pContext the persistence context
   * @return its content, or null when the document does not exist
   */
  public abstract MOPartContent getMOPartContent(PContext pContext);

  /**
   * Builds this step: the base builder makes the content, the others change it in place.
   * @param context the context of the read
   * @param content the content built so far (null for the base builder)
   * @return the content after this step
   */
  public abstract Document build(MDSContext context, Document content);

  /**
   * Returns the value this builder is compared by as a cache layer key.
   * @return the key
   */
  public abstract Object getCacheKey();

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() &&
      getCacheKey().equals(((ContentModelBuilder) other).getCacheKey());
  }

  @Override
  public int hashCode() {
    return getCacheKey().hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(getCacheKey());
  }
}
