package oracle.mds.internal.persistence.file;

import oracle.mds.internal.persistence.DelegatingPDocument;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;

/**
 * Helpers for documents that belong to a web application. A store that serves
 * a web application's own documents implements {@link WebAppScoped}; the
 * customizations of its documents are kept apart per web application, under
 * <code>mdssys/webapproot/&lt;root&gt;</code>. Documents of other stores have
 * no web application root.
 */
public final class J2EEUtils
{
  /**
   * A store that serves the documents of one web application.
   */
  public interface WebAppScoped
  {
    /**
     * @return the root of the web application, such as its context path
     *         without the leading "/"
     */
    String getWebAppRoot();
  }

  private J2EEUtils()
  {
  }

  /**
   * Return the web application root of a document.
   * @param pDoc a document
   * @return the root of the web application whose store holds the document,
   *         or null if its store does not serve a web application
   */
  public static String getWebAppRoot(PDocument pDoc)
  {
    while (pDoc instanceof DelegatingPDocument)
    {
      pDoc = ((DelegatingPDocument)pDoc).getDelegatee();
    }
    return getWebAppRoot(pDoc.getMetadataStore());
  }

  /**
   * Tell whether a document name belongs to a web application: whether the
   * store that holds its namespace serves one.
   * @param pMgr the persistence manager
   * @param docName the name of a document
   * @return true if the name's store has a web application root
   */
  public static boolean hasScope(PManager pMgr, DocumentName docName)
  {
    return getWebAppRoot(pMgr.getMetadataStore(docName)) != null;
  }

  private static String getWebAppRoot(MetadataStore store)
  {
    while (store instanceof DelegatingMetadataStore)
    {
      store = ((DelegatingMetadataStore)store).getDelegatee();
    }
    return (store instanceof WebAppScoped) ?
      ((WebAppScoped)store).getWebAppRoot() : null;
  }
}
