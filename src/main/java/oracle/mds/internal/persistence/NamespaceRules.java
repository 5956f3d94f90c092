package oracle.mds.internal.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Namespace;
import oracle.mds.persistence.MetadataStore;

/**
 * Which store holds the documents of each namespace: a namespace is a package
 * path, such as "/" or "/a/b", and holds the documents under it. A name
 * belongs to the longest namespace path that covers it.
 */
public class NamespaceRules
{
  /**
   * Construct rules with no namespaces.
   */
  public NamespaceRules()
  {
  }

  /**
   * Map a namespace to the store that holds its documents. A later mapping of
   * the same path replaces the earlier one.
   * @param path the path of the namespace, such as "/" or "/a"
   * @param store the store
   */
  public void addNamespace(String path, MetadataStore store)
  {
    mStores.put(normalize(path), store);
  }

  /**
   * @return the store of each namespace path, in the order they were added
   */
  public Map<String, MetadataStore> getNamespaceStores()
  {
    return Collections.unmodifiableMap(mStores);
  }

  /**
   * Return the store that holds the documents of a namespace.
   * @param namespace the namespace
   * @return the store of the longest namespace path that covers the
   *         namespace's path, or null if there is none
   */
  public MetadataStore getStoreForNamespace(Namespace namespace)
  {
    return getStoreForPath(namespace.getPath());
  }

  /**
   * Return the store that holds a document.
   * @param name the name of the document
   * @return the store of the longest namespace path that covers the name, or
   *         null if there is none
   */
  public MetadataStore getStoreForDocument(DocumentName name)
  {
    return getStoreForPath(name.getAbsoluteName());
  }

  private MetadataStore getStoreForPath(String path)
  {
    String best = null;
    for (String nsPath : mStores.keySet())
    {
      if (covers(nsPath, path) &&
          (best == null || nsPath.length() > best.length()))
      {
        best = nsPath;
      }
    }
    return (best == null) ? null : mStores.get(best);
  }

  private static boolean covers(String nsPath, String path)
  {
    return nsPath.equals("/") || path.equals(nsPath) ||
      path.startsWith(nsPath + "/");
  }

  private static String normalize(String path)
  {
    String p = path.trim();
    if (!p.startsWith("/"))
    {
      p = "/" + p;
    }
    while (p.length() > 1 && p.endsWith("/"))
    {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  private final Map<String, MetadataStore> mStores =
    new LinkedHashMap<String, MetadataStore>();
}
