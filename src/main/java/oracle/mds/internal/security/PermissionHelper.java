package oracle.mds.internal.security;

import java.security.AccessControlContext;
import java.security.SecurityPermission;

import oracle.mds.naming.DocumentName;

/**
 * Checks a caller's right to read documents.
 */
public final class PermissionHelper {

  private PermissionHelper() {
  }

  /** Prefix of the permission that grants reading a document: prefix + absolute name. */
  public static final String READ_PERMISSION_PREFIX = "oracle.mds.read:";

  /**
   * Checks that the given access control context may read a document; a null context may
   * read everything.
   * @param name the document's name
   * @param acc the access control context of the caller, or null
   * @throws java.security.AccessControlException when reading is denied
   */
  public static void checkRead(DocumentName name, AccessControlContext acc) {
    if (acc != null) {
      acc.checkPermission(new SecurityPermission(READ_PERMISSION_PREFIX +
                                                 name.getAbsoluteName()));
    }
  }
}
