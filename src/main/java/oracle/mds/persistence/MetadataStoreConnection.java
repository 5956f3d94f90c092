package oracle.mds.persistence;

import java.util.List;

import oracle.mds.internal.query.DocumentResultsGenerator;
import oracle.mds.internal.query.QueryImpl;
import oracle.mds.naming.DocumentName;
import oracle.mds.query.QueryIterator;

import org.w3c.dom.Document;

/**
 * A connection to a <code>MetadataStore</code>, through which its documents are
 * read, listed, created, updated and deleted. Writes are refused with an
 * <code>MDSIOException</code> when the store is not writable.
 */
public abstract class MetadataStoreConnection
{
  /**
   * Construct a connection to a store.
   * @param store the store this connection reads and writes
   */
  protected MetadataStoreConnection(MetadataStore store)
  {
    mStore = store;
  }

  /**
   * @return the store this connection reads and writes
   */
  public MetadataStore getMetadataStore()
  {
    return mStore;
  }

  /**
   * Find a document.
   * @param pContext the context of the read
   * @param name the name of the document
   * @return the document, or null if the store has no document of that name
   * @throws MDSIOException if the store can't be read
   */
  public abstract PDocument getDocument(PContext pContext, DocumentName name)
    throws MDSIOException;

  /**
   * The time a document was last modified, as the store has it now.
   * @param pContext the context of the read
   * @param name the name of the document
   * @return the time in milliseconds since the epoch, or -1 if the store has
   *         no document of that name
   * @throws MDSIOException if the store can't be read
   */
  public long getLastModified(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    PDocument doc = getDocument(pContext, name);
    return (doc == null) ? -1 : doc.getLastModified();
  }

  /**
   * List the documents of a package and of the packages under it.
   * @param pContext the context of the read
   * @param packagePath the absolute name of the package, "/" for all
   * @return the names of the documents, sorted
   * @throws MDSIOException if the store can't be read
   */
  public abstract List<DocumentName> listDocuments(PContext pContext,
                                                   String packagePath)
    throws MDSIOException;

  /**
   * Create a document that does not exist yet.
   * @param pContext the context of the write
   * @param name the name of the new document
   * @param content its content
   * @return the new document
   * @throws MDSIOException if the store is not writable, the document exists
   *         already or it can't be written
   */
  public abstract PDocument createDocument(PContext pContext,
                                           DocumentName name,
                                           Document content)
    throws MDSIOException;

  /**
   * Replace the content of an existing document.
   * @param pContext the context of the write
   * @param name the name of the document
   * @param content its new content
   * @return the document as it is now
   * @throws MDSIOException if the store is not writable, the document does not
   *         exist or it can't be written
   */
  public abstract PDocument updateDocument(PContext pContext,
                                           DocumentName name,
                                           Document content)
    throws MDSIOException;

  /**
   * Delete an existing document.
   * @param pContext the context of the write
   * @param name the name of the document
   * @throws MDSIOException if the store is not writable, the document does not
   *         exist or it can't be deleted
   */
  public abstract void deleteDocument(PContext pContext, DocumentName name)
    throws MDSIOException;

  /**
   * Runs a query on this store. This one reads each document of the store
   * and evaluates the query's current condition on it in memory; a store
   * that can do better (a database) overrides it.
   * @param query the query, with its current condition, label and namespaces set
   * @return the results
   * @throws MDSIOException if the store cannot be read
   */
  public QueryIterator executeQuery(QueryImpl query)
    throws MDSIOException
  {
    return new DocumentResultsGenerator(query, query.isListDocuments())
      .searchStore(this);
  }

  /**
   * Release the connection. A connection that a store shares among its
   * callers stays usable after close.
   */
  public void close()
  {
  }

  private final MetadataStore mStore;
}
