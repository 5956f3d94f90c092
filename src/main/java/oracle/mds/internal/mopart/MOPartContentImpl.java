package oracle.mds.internal.mopart;

import oracle.mds.mopart.MOPartContent;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * The content of a document that exists in a store.
 */
public class MOPartContentImpl implements MOPartContent {

  /**
   * Makes the content of a stored document.
   * @param pDoc the stored document
   */
  public MOPartContentImpl(PDocument pDoc) {
    mPDoc = pDoc;
  }

  /**
   * Returns the stored document.
   * @return the PDocument
   */
  public PDocument getPDocument() {
    return mPDoc;
  }

  /** {@inheritDoc} */
  public Document getDocument() throws MDSIOException {
    return mPDoc.getDocument();
  }

  /** {@inheritDoc} */
  public long getLastModified() {
    return mPDoc.getLastModified();
  }

  private final PDocument mPDoc;
}
