package oracle.mds.persistence;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import oracle.mds.internal.util.MDSSensor;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.naming.DocumentName;
import oracle.mds.resource.MDSMessageKey;

/**
 * A place where metadata documents are kept. Its documents are read and
 * written through its <code>MetadataStoreConnection</code>. A store made from a
 * configuration document is built through a public constructor that takes the
 * store's properties as a <code>Map</code> of names to values.
 */
public abstract class MetadataStore
{
  /**
   * Construct a store.
   * @param isWriteEnabled whether documents may be created, updated and
   *        deleted through the store's connection
   */
  protected MetadataStore(boolean isWriteEnabled)
  {
    mWriteEnabled = isWriteEnabled;
  }

  /**
   * @return true if documents may be created, updated and deleted through the
   *         store's connection
   */
  public boolean isWriteEnabled()
  {
    return mWriteEnabled;
  }

  /**
   * @return a connection to this store
   */
  public abstract MetadataStoreConnection getConnection();

  /**
   * Return a connection to this store for the given options. Stores that take
   * no options give {@link #getConnection()}.
   * @param options the options of the connection, or null for none
   * @return a connection to this store
   */
  public MetadataStoreConnection getConnection(ConnectionOptions options)
  {
    return getConnection();
  }

  /**
   * Tell whether this store has an optional ability. Every store lists its
   * documents through its connection, so every store can be searched
   * ({@link MetadataStoreFeature#QUERYABLE}); stores that keep versions
   * override this to add {@link MetadataStoreFeature#VERSIONING}.
   * @param feature the ability asked for
   * @return true if the store has it
   */
  public boolean hasFeature(MetadataStoreFeature feature)
  {
    return feature == MetadataStoreFeature.QUERYABLE;
  }

  /**
   * Return the granularity of the store's modification times: two changes
   * closer than this may have the same time.
   * @return the granularity in milliseconds
   */
  public long getLastModifiedPrecision()
  {
    return 1;
  }

  /**
   * Return the communicator that tells listeners of document changes in this
   * store.
   * @return the communicator, or null if the store has none
   */
  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return null;
  }

  /**
   * Given the URL of a document of this store, return its name.
   * @param documentURL the URL of a document
   * @return the document's name, or null if the URL is not of this store
   */
  protected DocumentName getDocumentName(URL documentURL)
  {
    return null;
  }

  /**
   * Return the URL of a document of this store.
   * @param document a document of this store
   * @return its URL, or null if it has none
   * @throws MalformedURLException if a URL can't be made for it
   */
  protected URL getURL(PDocument document)
    throws MalformedURLException
  {
    return null;
  }

  /**
   * Make a timer of this store's reads or writes.
   * @param noun the noun the timer is filed under, such as "/oracle/r/p"
   * @param operation the operation timed, such as "readDocument"
   * @param nounType the kind of the noun
   * @param descKey the key of the timer's description
   * @return the timer
   */
  protected MDSTimer createTimer(String noun, String operation,
                                 MDSSensor.MDSNounType nounType,
                                 MDSMessageKey descKey)
  {
    return MDSTimer.createTimer(noun, operation, nounType, descKey);
  }

  /**
   * @param propertyMap the properties of a store
   * @return the value of {@link #PARTITION_NAME}, or null
   */
  protected static String getPartitionName(Map propertyMap)
  {
    return (String)propertyMap.get(PARTITION_NAME);
  }

  /**
   * @param propertyMap the properties of a store
   * @return the value of {@link #REPOSITORY_NAME}, or null
   */
  protected static String getRepositoryName(Map propertyMap)
  {
    return (String)propertyMap.get(REPOSITORY_NAME);
  }

  /**
   * @param propertyMap the properties of a store
   * @return the value of {@link #SHARED_APP_NAME}, or null
   */
  protected static String getSharedAppName(Map propertyMap)
  {
    return (String)propertyMap.get(SHARED_APP_NAME);
  }

  /**
   * The texts of the labels that stores print in their descriptions. A text
   * is plain: the label's key.
   */
  protected static final class MessageResource
  {
    private MessageResource()
    {
    }

    /**
     * @param key the key of a label
     * @return the text of the label
     */
    public String getMessage(String key)
    {
      return key;
    }
  }

  /** Name of the store property that holds the partition name. */
  public static final String PARTITION_NAME = "partition-name";
  /** Name of the store property that holds the repository name. */
  public static final String REPOSITORY_NAME = "repository-name";
  /** Name of the store property that holds the shared application name. */
  public static final String SHARED_APP_NAME = "shared-app-name";

  /** The texts of labels in store descriptions. */
  protected static final MessageResource sMsgResource = new MessageResource();

  private final boolean mWriteEnabled;
}
