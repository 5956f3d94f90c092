package oracle.mds.internal.persistence;

import java.util.List;

import oracle.mds.change.DocumentChange;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreConnection;

/**
 * Finds the documents of a store that changed since it was last asked, so
 * that a communicator can tell its listeners.
 */
public interface DocumentChangeProvider
{
  /**
   * Return the changes made to the store since the last call.
   * @param connection a connection to the store, which stays open
   * @return the changes, in the order they were made; empty if none
   * @throws MDSIOException if the store can't be read
   */
  List<DocumentChange> getChanges(MetadataStoreConnection connection)
    throws MDSIOException;

  /**
   * Return the changes made to the store since the last call, together with
   * changes made through <code>connection</code> that the caller knows of
   * (one's own save). A change of the store that is one of the given
   * changes is given once.
   * @param connection the connection that made the given changes, which
   *        stays open
   * @param documentChanges the changes made through the connection
   * @return the other changes in the order they were made, followed by the
   *         given ones
   * @throws MDSIOException if the store can't be read
   */
  List<DocumentChange> getChanges(MetadataStoreConnection connection,
                                  List<DocumentChange> documentChanges)
    throws MDSIOException;
}
