package oracle.mds.internal.type;

import javax.xml.namespace.QName;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;

/**
 * Finds an MO's type from its base document: the one given, else the one its store holds.
 */
public class ChainedMOTypeFinder implements MOTypeFinder {

  /**
   * Makes the finder.
   */
  public ChainedMOTypeFinder() {
  }

  /** {@inheritDoc} */
  public QName getType(MDSInstance mds, MDSSession session, PContext pContext, PDocument pDoc,
                       MOReference moRef) {
    PDocument doc = pDoc;
    if (doc == null && moRef != null) {
      try {
        doc = mds.getPersistenceManager().getDocument(pContext, moRef.getMOName());
      } catch (MDSIOException e) {
        return null;
      }
    }
    return doc == null ? null : doc.getDocElemQName();
  }
}
