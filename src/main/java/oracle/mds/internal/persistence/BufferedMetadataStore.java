package oracle.mds.internal.persistence;

import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MetadataStore;

/**
 * A store placed in front of another store, to which it hands its work on. Code that needs the
 * store that keeps the documents (such as the database query, which needs the database store's
 * context) reaches it through {@link #getDelegatee()}.
 */
public class BufferedMetadataStore extends DelegatingMetadataStore
{
  /**
   * @param delegatee the store that keeps the documents
   */
  public BufferedMetadataStore(MetadataStore delegatee)
  {
    super(delegatee);
  }
}
