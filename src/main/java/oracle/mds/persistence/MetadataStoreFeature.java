package oracle.mds.persistence;

/**
 * The optional abilities a <code>MetadataStore</code> may have, asked with
 * {@link MetadataStore#hasFeature(MetadataStoreFeature)}.
 */
public enum MetadataStoreFeature
{
  /**
   * The store's documents can be searched by a query.
   */
  QUERYABLE,

  /**
   * The store keeps versions of its documents (labels, sandboxes).
   */
  VERSIONING
}
