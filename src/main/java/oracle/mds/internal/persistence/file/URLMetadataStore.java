package oracle.mds.internal.persistence.file;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.mds.exception.MDSException;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.MetadataStoreFeature;
import oracle.mds.persistence.PContext;

/**
 * A read-only metadata store of documents whose URLs are known: each name it
 * is made with is a document read from its URL. A store made with no names
 * holds nothing; documents read straight from a URL belong to such a store.
 */
public class URLMetadataStore extends MetadataStore
{
  /**
   * Construct a store of documents at known URLs.
   * @param documents the URL of each document of the store
   * @param communicator the communicator that tells listeners of changes to
   *        the documents, or null for none
   * @throws MDSException not thrown by this store
   */
  public URLMetadataStore(Map<DocumentName, URL> documents,
                          MetadataStoreCommunicator communicator)
    throws MDSException
  {
    super(false);
    mDocuments = new HashMap<DocumentName, URL>(documents);
    mCommunicator = communicator;
    mConnection = new URLMetadataStoreConnection(this)
    {
      @Override
      protected URL findURL(PContext pContext, DocumentName name)
      {
        return mDocuments.get(name);
      }
    };
  }

  @Override
  public MetadataStoreConnection getConnection()
  {
    return mConnection;
  }

  /**
   * The documents of this store can't be listed, so it is not searched.
   * @param feature the ability asked for
   * @return false
   */
  @Override
  public boolean hasFeature(MetadataStoreFeature feature)
  {
    return false;
  }

  @Override
  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return mCommunicator;
  }

  private final Map<DocumentName, URL> mDocuments;
  private final MetadataStoreCommunicator mCommunicator;
  private final MetadataStoreConnection mConnection;
}
