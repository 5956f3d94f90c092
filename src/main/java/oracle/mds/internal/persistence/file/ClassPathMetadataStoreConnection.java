package oracle.mds.internal.persistence.file;

import java.net.URL;

import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.persistence.PContextImpl;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.stores.file.ClassPathMetadataStore;

/**
 * The connection of a {@link ClassPathMetadataStore}: a document is the
 * resource of a class loader whose name is the document's absolute name
 * without the leading "/" (the first one the loader finds). The loader is the
 * one the read's context sets as {@link MDSConstants#OVERRIDE_CLASSLOADER},
 * otherwise the store's own, otherwise (the default class path) the current
 * thread's context class loader.
 */
public class ClassPathMetadataStoreConnection extends URLMetadataStoreConnection
{
  /**
   * Construct the connection of a class-path store.
   * @param store the store
   * @param loader the class loader the store reads, or null for the default
   *        class path
   */
  public ClassPathMetadataStoreConnection(ClassPathMetadataStore store,
                                          ClassLoader loader)
  {
    super(store);
    mLoader = loader;
  }

  /**
   * @return true if the store reads the default class path: the current
   *         thread's context class loader
   */
  public boolean isDefaultClassPath()
  {
    return mLoader == null;
  }

  @Override
  protected URL findURL(PContext pContext, DocumentName name)
  {
    return getClassLoader(pContext).getResource(name.getAbsoluteName().substring(1));
  }

  @Override
  public String toString()
  {
    return "ClassPathMetadataStoreConnection " +
      (isDefaultClassPath() ? "default class path" : mLoader.toString());
  }

  private ClassLoader getClassLoader(PContext pContext)
  {
    if (pContext instanceof PContextImpl)
    {
      Object override = ((PContextImpl)pContext).getInternalProperty(
        MDSConstants.OVERRIDE_CLASSLOADER);
      if (override instanceof ClassLoader)
      {
        return (ClassLoader)override;
      }
    }
    if (mLoader != null)
    {
      return mLoader;
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader == null) ? ClassPathMetadataStore.class.getClassLoader() : loader;
  }

  private final ClassLoader mLoader;
}
