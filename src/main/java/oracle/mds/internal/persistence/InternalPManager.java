package oracle.mds.internal.persistence;

import java.security.AccessController;

import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.ConnectionOptions;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;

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
   * @return a new <code>PContextImpl</code> with the caller's access control
   *         context, the mainline and no connection options
   */
  @Override
  public PContext createPContext()
  {
    return new PContextImpl(AccessController.getContext(), null, null);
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

  private final NamespaceRules mRules;
}
