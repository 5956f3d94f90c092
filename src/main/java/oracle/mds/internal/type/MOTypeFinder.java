package oracle.mds.internal.type;

import javax.xml.namespace.QName;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;

/**
 * Finds the type (the root element's QName) of an MO.
 */
public interface MOTypeFinder {

  /**
   * Returns the type of an MO.
   * @param mds the instance
   * @param session the session, or null
   * @param pContext the persistence context to read in
   * @param pDoc the MO's base document when it is at hand, or null
   * @param moRef the MO's reference
   * @return the type, or null when it can't be found
   */
  QName getType(MDSInstance mds, MDSSession session, PContext pContext, PDocument pDoc,
                MOReference moRef);
}
