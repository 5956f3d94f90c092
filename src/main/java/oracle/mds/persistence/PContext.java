package oracle.mds.persistence;

import java.security.AccessControlContext;

import oracle.mds.versioning.VersionContext;

/**
 * The context in which documents are read from and written to the metadata
 * stores: the caller's access control context, the versions to read and the
 * options for store connections. A session holds one; one is made with
 * {@link PManager#createPContext()}.
 */
public interface PContext
{
  /**
   * @return the access control context that read permission checks use
   */
  AccessControlContext getAccessControlContext();

  /**
   * @return the version context, or null for the mainline
   */
  VersionContext getVersionContext();

  /**
   * @return the options for store connections, or null for none
   */
  ConnectionOptions getConnectionOptions();
}
