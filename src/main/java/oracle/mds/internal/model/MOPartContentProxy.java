package oracle.mds.internal.model;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.mopart.MOPartContentImpl;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;

import org.w3c.dom.Document;

/**
 * The content of a document looked up in its store only when it is read: each
 * {@link #resolve} asks the persistence manager again, so a document created, changed or removed
 * since the last read is seen.
 */
public class MOPartContentProxy implements MOPartContent {

  /**
   * Makes a proxy that reads through a persistence manager.
   * @param pManager the persistence manager
   */
  public MOPartContentProxy(PManager pManager) {
    mPManager = pManager;
  }

  /**
   * Returns the persistence manager the proxy reads through.
   * @return the persistence manager
   */
  public PManager getPManager() {
    return mPManager;
  }

  /**
   * Looks the document up now.
   * @param pContext the persistence context to read in
   * @param name the document's name
   * @return the document's content, or null when it does not exist
   */
  public synchronized MOPartContentImpl resolve(PContext pContext, DocumentName name) {
    PDocument pDoc;
    try {
      pDoc = mPManager.getDocument(pContext, name);
    } catch (MDSIOException e) {
      throw new MDSRuntimeException(e);
    }
    mResolved = pDoc == null ? null : new MOPartContentImpl(pDoc);
    return mResolved;
  }

  /** {@inheritDoc} */
  public synchronized Document getDocument() throws MDSIOException {
    return mResolved == null ? null : mResolved.getDocument();
  }

  /** {@inheritDoc} */
  public synchronized long getLastModified() {
    return mResolved == null ? 0 : mResolved.getLastModified();
  }

  private final PManager mPManager;
  private MOPartContentImpl mResolved;
}
