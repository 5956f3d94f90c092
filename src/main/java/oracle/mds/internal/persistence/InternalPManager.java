package oracle.mds.internal.persistence;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.naming.DefaultNamespace;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Namespace;
import oracle.mds.naming.NamespaceRestriction;
import oracle.mds.persistence.ConnectionOptions;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;

import org.omg.CORBA.BooleanHolder;

/**
 * The persistence manager of this library: the namespace rules of an instance
 * and the reading of documents from the stores they name.
 */
public class InternalPManager extends PManager
{
  /**
   * Construct a persistence manager over namespace rules.
   * @param rules which store holds each namespace
   */
  public InternalPManager(NamespaceRules rules)
  {
    mRules = rules;
  }

  /**
   * @return which store holds each namespace
   */
  public NamespaceRules getNamespaceRules()
  {
    return mRules;
  }

  /**
   * @return a new <code>PContextImpl</code> with no access control context
   *         (as a session made without one: every document may be read), the
   *         mainline and no connection options
   */
  @Override
  public PContext createPContext()
  {
    return new PContextImpl(null, null, null);
  }

  @Override
  public MetadataStore getMetadataStore(DocumentName name)
  {
    return mRules.getStoreForDocument(name);
  }

  @Override
  public PDocument getDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    MetadataStore store = getMetadataStore(name);
    if (store == null)
    {
      return null;
    }
    ConnectionOptions options =
      (pContext == null) ? null : pContext.getConnectionOptions();
    return store.getConnection(options).getDocument(pContext, name);
  }

  /**
   * Returns the stores of the given namespaces.
   * @param namespaces the namespaces, or null for no constraint
   * @return a new set of stores, or null when namespaces is null
   */
  public Set<MetadataStore> getStoreSet(Set<Namespace> namespaces)
  {
    if (namespaces == null)
    {
      return null;
    }
    Set<MetadataStore> stores = new LinkedHashSet<MetadataStore>();
    for (Namespace ns : namespaces)
    {
      MetadataStore store = mRules.getStoreForNamespace(ns);
      if (store != null)
      {
        stores.add(store);
      }
    }
    return stores;
  }

  /**
   * Returns the namespaces that can hold documents of a package: the one
   * covering the package and those inside it. Each configured path gives a
   * namespace of base documents and one of customization documents (the
   * root path gives the {@link DefaultNamespace}s).
   * @param packagePath the package, e.g. "/a/b/" or "/"
   * @param stricter set to whether each store must be restricted to its
   *        namespaces (the default namespace, or several namespaces, are
   *        reached)
   * @return a new set of namespaces
   */
  public Set<Namespace> getNamespacesForPackage(String packagePath,
                                                BooleanHolder stricter)
  {
    String pkg = packagePath.endsWith("/") ? packagePath : packagePath + "/";
    String covering = null;
    for (String nsPath : mRules.getNamespaceStores().keySet())
    {
      if (pkg.startsWith(dir(nsPath)) &&
          (covering == null || nsPath.length() > covering.length()))
      {
        covering = nsPath;
      }
    }
    Set<String> paths = new LinkedHashSet<String>();
    for (String nsPath : mRules.getNamespaceStores().keySet())
    {
      if (nsPath.equals(covering) ||
          (dir(nsPath).startsWith(pkg) && dir(nsPath).length() > pkg.length()))
      {
        paths.add(nsPath);
      }
    }
    Set<Namespace> namespaces = new LinkedHashSet<Namespace>();
    boolean hasDefault = false;
    for (String path : paths)
    {
      hasDefault |= path.equals("/");
      namespaces.addAll(createNamespaces(path));
    }
    stricter.value = hasDefault || paths.size() > 1;
    return namespaces;
  }

  /**
   * Returns the namespaces that map to a store.
   * @param store the store
   * @return a new set of namespaces
   */
  public Set<Namespace> getNamespaces(MetadataStore store)
  {
    Set<Namespace> namespaces = new LinkedHashSet<Namespace>();
    for (Map.Entry<String, MetadataStore> e : mRules.getNamespaceStores().entrySet())
    {
      if (e.getValue() == store)
      {
        namespaces.addAll(createNamespaces(e.getKey()));
      }
    }
    return namespaces;
  }

  /**
   * Returns the package paths of the namespaces other than the root one, each
   * ending in "/", so a prefix match selects exactly their documents.
   * @return a new list of paths
   */
  public List<String> getNondefaultPaths()
  {
    List<String> paths = new ArrayList<String>();
    for (String nsPath : mRules.getNamespaceStores().keySet())
    {
      if (!nsPath.equals("/"))
      {
        paths.add(nsPath + "/");
      }
    }
    return paths;
  }

  private static String dir(String nsPath)
  {
    return nsPath.endsWith("/") ? nsPath : nsPath + "/";
  }

  private static List<Namespace> createNamespaces(String path)
  {
    List<Namespace> namespaces = new ArrayList<Namespace>(2);
    for (NamespaceRestriction nsr : new NamespaceRestriction[] {
           NamespaceRestriction.BASE, NamespaceRestriction.CUSTOMIZATIONS })
    {
      if (path.equals("/"))
      {
        namespaces.add(new DefaultNamespace(nsr));
      }
      else
      {
        try
        {
          namespaces.add(Namespace.create(path, nsr));
        }
        catch (InvalidNamespaceException e)
        {
          throw new MDSRuntimeException(e);
        }
      }
    }
    return namespaces;
  }

  private final NamespaceRules mRules;
}
