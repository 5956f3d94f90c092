package oracle.mds.persistence;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.mds.naming.DocumentName;

/**
 * A store that wraps another store and hands every call on to it. Subclasses
 * change some of the calls; {@link #getDelegatee()} reaches the store that does
 * the work.
 */
public class DelegatingMetadataStore extends MetadataStore
{
  /**
   * Construct a store that hands its calls on to another.
   * @param delegatee the wrapped store
   */
  public DelegatingMetadataStore(MetadataStore delegatee)
  {
    super(delegatee.isWriteEnabled());
    mDelegatee = delegatee;
  }

  /**
   * @return the wrapped store
   */
  public MetadataStore getDelegatee()
  {
    return mDelegatee;
  }

  @Override
  public MetadataStoreConnection getConnection()
  {
    return mDelegatee.getConnection();
  }

  @Override
  public MetadataStoreConnection getConnection(ConnectionOptions options)
  {
    return mDelegatee.getConnection(options);
  }

  @Override
  public boolean hasFeature(MetadataStoreFeature feature)
  {
    return mDelegatee.hasFeature(feature);
  }

  @Override
  public long getLastModifiedPrecision()
  {
    return mDelegatee.getLastModifiedPrecision();
  }

  @Override
  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return mDelegatee.getMetadataStoreCommunicator();
  }

  @Override
  protected DocumentName getDocumentName(URL documentURL)
  {
    return mDelegatee.getDocumentName(documentURL);
  }

  @Override
  protected URL getURL(PDocument document)
    throws MalformedURLException
  {
    return mDelegatee.getURL(document);
  }

  private final MetadataStore mDelegatee;
}
