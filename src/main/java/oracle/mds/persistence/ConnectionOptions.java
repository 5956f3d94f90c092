package oracle.mds.persistence;

/**
 * Options for opening a <code>MetadataStoreConnection</code>, carried by a
 * <code>PContext</code> and handed to
 * {@link MetadataStore#getConnection(ConnectionOptions)}. The stores of this
 * library take none; a store that needs options reads them from a subclass.
 */
public class ConnectionOptions
{
  /**
   * Construct connection options with no settings.
   */
  public ConnectionOptions()
  {
  }
}
