package oracle.mds.persistence;

import oracle.mds.naming.DocumentName;

/**
 * The persistence manager of an instance: it knows which store holds the
 * documents of each namespace, and reads documents from them.
 */
public abstract class PManager
{
  /**
   * Construct a persistence manager.
   */
  protected PManager()
  {
  }

  /**
   * @return a new context for reading and writing documents, on the
   *         mainline
   */
  public abstract PContext createPContext();

  /**
   * Return the store that holds the documents of a name's namespace.
   * @param name the name of a document
   * @return the store, or null if no namespace covers the name
   */
  public abstract MetadataStore getMetadataStore(DocumentName name);

  /**
   * Find a document in the store that holds its namespace.
   * @param pContext the context of the read
   * @param name the name of the document
   * @return the document, or null if it does not exist or no namespace covers
   *         its name
   * @throws MDSIOException if the store can't be read
   */
  public abstract PDocument getDocument(PContext pContext, DocumentName name)
    throws MDSIOException;
}
