package oracle.mds.persistence.stores.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.file.ClassPathMetadataStoreConnection;
import oracle.mds.internal.util.FileUtils;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.MetadataStoreFeature;

/**
 * A read-only metadata store whose documents are resources of a class loader
 * (files of its directories and entries of its jars): the document
 * <code>/a/b.xml</code> is the resource <code>a/b.xml</code>. Without the
 * {@link #CLASS_PATH} property the store reads the default class path, the
 * context class loader of the thread that reads; with it, only the
 * directories and jars it names. Its documents can't be listed, so the store
 * can't be searched.
 */
public class ClassPathMetadataStore extends MetadataStore
{
  /**
   * Construct a <code>ClassPathMetadataStore</code> object using the
   * properties in propertyMap.
   * @param propertyMap the store's properties: the optional
   *        <code>CLASS_PATH</code>
   * @throws MDSException if an entry of the class path can't be made a URL
   */
  public ClassPathMetadataStore(Map propertyMap)
    throws MDSException
  {
    super(false);
    String classPath = (String)propertyMap.get(CLASS_PATH);
    ClassLoader loader = null;
    if (classPath != null && classPath.trim().length() > 0)
    {
      String[] entries = FileUtils.getPDFilePathDirs(classPath);
      URL[] urls = new URL[entries.length];
      try
      {
        for (int i = 0; i < entries.length; i++)
        {
          urls[i] = new File(entries[i]).toURI().toURL();
        }
      }
      catch (MalformedURLException e)
      {
        throw new MDSException(e, MDSExceptionKey.CONFIG_INVALID, classPath);
      }
      // No parent: the store reads only the entries named.
      loader = new URLClassLoader(urls, null);
    }
    mConnection = new ClassPathMetadataStoreConnection(this, loader);
  }

  /**
   * This method returns the connection to the metadata store: a
   * <code>ClassPathMetadataStoreConnection</code>, the same one every time.
   * @return connection associated to this metadata store
   */
  @Override
  public MetadataStoreConnection getConnection()
  {
    return mConnection;
  }

  /**
   * A class-path store has no optional ability: its documents can't be
   * listed, so it is not searched.
   * @param feature the ability asked for
   * @return false
   */
  @Override
  public boolean hasFeature(MetadataStoreFeature feature)
  {
    return false;
  }

  /**
   * Return a description of this metadata store for logging and debugging.
   * @return a String containing a stringified description
   */
  @Override
  public String toString()
  {
    return super.toString() + " : " + mConnection;
  }

  /**
   * Name of the store property that names the directories and jars the store
   * reads, separated by the platform's path separator.
   */
  public static final String CLASS_PATH = "class-path";

  private final ClassPathMetadataStoreConnection mConnection;
}
