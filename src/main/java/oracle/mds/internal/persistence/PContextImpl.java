package oracle.mds.internal.persistence;

import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.Map;

import oracle.mds.persistence.ConnectionOptions;
import oracle.mds.persistence.PContext;
import oracle.mds.versioning.VersionContext;

/**
 * The <code>PContext</code> of this library. Besides what the interface gives,
 * it carries internal properties that the library's own code sets for the
 * stores to read while a document is read (such as a class loader to read
 * with).
 */
public class PContextImpl implements PContext
{
  /**
   * Construct a context.
   * @param acc the access control context of the caller
   * @param versionContext the version context, or null for the mainline
   * @param options the options for store connections, or null for none
   */
  public PContextImpl(AccessControlContext acc, VersionContext versionContext,
                      ConnectionOptions options)
  {
    mAccessControlContext = acc;
    mVersionContext = versionContext;
    mConnectionOptions = options;
  }

  @Override
  public AccessControlContext getAccessControlContext()
  {
    return mAccessControlContext;
  }

  @Override
  public VersionContext getVersionContext()
  {
    return mVersionContext;
  }

  @Override
  public ConnectionOptions getConnectionOptions()
  {
    return mConnectionOptions;
  }

  /**
   * Set an internal property; null removes it.
   * @param name the name of the property
   * @param value its value, or null
   */
  public synchronized void setInternalProperty(String name, Object value)
  {
    if (value == null)
    {
      mInternalProperties.remove(name);
    }
    else
    {
      mInternalProperties.put(name, value);
    }
  }

  /**
   * @param name the name of an internal property
   * @return its value, or null if it is not set
   */
  public synchronized Object getInternalProperty(String name)
  {
    return mInternalProperties.get(name);
  }

  private final AccessControlContext mAccessControlContext;
  private final VersionContext mVersionContext;
  private final ConnectionOptions mConnectionOptions;
  private final Map<String, Object> mInternalProperties =
    new HashMap<String, Object>();
}
