package oracle.mds.internal.sandbox;

import oracle.mds.core.MDSReference;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.MOName;

/**
 * Sandbox helpers for names.
 */
public final class SandboxUtils {

  /** No need to instantiate this class */
  private SandboxUtils() {
  }

  /**
   * Returns the reference that a document has in the mainline. A document name
   * carries no sandbox part (a session reads a document from a sandbox by the
   * document's own name, through its version context), so this is the
   * reference of the name itself, with no local reference.
   * @param docName the document's name
   * @return the document's mainline reference
   */
  public static MDSReference getMainlineReference(DocumentName docName) {
    return ((MOName)docName).getMDSReference();
  }
}
