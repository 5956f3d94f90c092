package oracle.mds.persistence.stores.file;

import java.util.List;

import oracle.mds.change.DocumentChange;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;

/**
 * Notifies listeners of document changes in file-based
 * <code>MetadataStores</code>: the changes made through the stores'
 * connections. One communicator is shared by all
 * <code>FileMetadataStore</code> instances with the same key (partition and
 * metadata path). A file store keeps no record of changes made to its files by
 * others, so the communicator does not poll.
 */
final class FileMetadataStoreCommunicator extends MetadataStoreCommunicator
{
  /**
   * Return the communicator registered for the key of <code>store</code>,
   * creating and registering a new one if there is none.
   * @param store the store the communicator serves
   * @return the communicator shared by all stores with the same key
   */
  static synchronized MetadataStoreCommunicator getOrCreateInstance(
                                                   FileMetadataStore store)
  {
    List<String> key = store.getKey();
    MetadataStoreCommunicator communicator =
      getInstance(key, FileMetadataStoreCommunicator.class.getName());
    if (communicator == null)
    {
      communicator = new FileMetadataStoreCommunicator(key);
      putInstance(key, communicator);
    }
    return communicator;
  }

  /**
   * A file store records no changes made by others, so there are none to
   * find.
   */
  @Override
  public void signalChanges()
  {
  }

  /**
   * Pass the changes made through a connection of a file store to the
   * listeners, if there are any.
   * @param documentChanges the changes
   * @param connection the connection that made them
   */
  @Override
  public void signalChanges(List<DocumentChange> documentChanges,
                            MetadataStoreConnection connection)
  {
    if (communicatorHasSubscribers() && !documentChanges.isEmpty())
    {
      fireChanges(documentChanges);
    }
  }

  /**
   * @return 0: a file store's communicator does not poll
   */
  @Override
  public int getPollingInterval()
  {
    return 0;
  }

  private FileMetadataStoreCommunicator(List<String> key)
  {
    super(key);
  }
}
