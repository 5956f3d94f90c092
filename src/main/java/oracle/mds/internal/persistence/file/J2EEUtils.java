package oracle.mds.internal.persistence.file;

import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;

/**
 * Helpers for documents that belong to a web application, whose
 * customizations are kept apart per web application under
 * <code>mdssys/webapproot/&lt;root&gt;</code>. No store of this library
 * serves a web application's own documents, so no document has a web
 * application root.
 */
public final class J2EEUtils
{
  private J2EEUtils()
  {
  }

  /**
   * Return the web application root of a document.
   * @param pDoc a document
   * @return null: no store of this library serves a web application
   */
  public static String getWebAppRoot(PDocument pDoc)
  {
    return null;
  }

  /**
   * Tell whether a document name belongs to a web application.
   * @param pMgr the persistence manager
   * @param docName the name of a document
   * @return false: no store of this library serves a web application
   */
  public static boolean hasScope(PManager pMgr, DocumentName docName)
  {
    return false;
  }
}
