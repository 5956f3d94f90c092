package oracle.mds.internal.persistence.file;

import java.net.URL;
import java.util.List;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * The connection of a read-only store whose documents are found by URL: each
 * document is a {@link URLPDocument} at the URL that {@link #findURL} gives
 * for its name. The documents can't be listed, created, updated or deleted.
 */
public abstract class URLMetadataStoreConnection extends MetadataStoreConnection
{
  /**
   * Construct the connection of a store.
   * @param store the store
   */
  protected URLMetadataStoreConnection(MetadataStore store)
  {
    super(store);
  }

  /**
   * Find where a document's content is.
   * @param pContext the context of the read
   * @param name the name of the document
   * @return its URL, or null if the store has no document of that name
   * @throws MDSIOException if the store can't be read
   */
  protected abstract URL findURL(PContext pContext, DocumentName name)
    throws MDSIOException;

  @Override
  public PDocument getDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    URL url = findURL(pContext, name);
    return (url == null) ? null : new URLPDocument(getMetadataStore(), name, url);
  }

  /**
   * Documents found by URL can't be listed.
   * @throws MDSIOException always
   */
  @Override
  public List<DocumentName> listDocuments(PContext pContext,
                                          String packagePath)
    throws MDSIOException
  {
    throw new MDSIOException(MDSExceptionKey.QAPI_UNSUPPORTED_OP,
                             "listDocuments", getMetadataStore());
  }

  /**
   * @throws MDSIOException always: the store is read-only
   */
  @Override
  public PDocument createDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    throw readOnly(name);
  }

  /**
   * @throws MDSIOException always: the store is read-only
   */
  @Override
  public PDocument updateDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    throw readOnly(name);
  }

  /**
   * @throws MDSIOException always: the store is read-only
   */
  @Override
  public void deleteDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    throw readOnly(name);
  }

  private MDSIOException readOnly(DocumentName name)
  {
    return new MDSIOException(MDSExceptionKey.PM_STORE_READ_ONLY,
                              name.getAbsoluteName(), getMetadataStore());
  }
}
