package oracle.mds.core;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.LocalReference;

/**
 * A reference to a metadata object, or to a node within it: an
 * {@link MOReference} and an optional {@link LocalReference}. Its text form
 * is "&lt;absolute name&gt;" or "&lt;absolute name&gt;#&lt;local
 * reference&gt;", such as "/a/b.xml#f1".
 */
public class MDSReference {

  /**
   * Creates a reference from its text form.
   * @param ref "&lt;absolute name&gt;" or "&lt;absolute
   *        name&gt;#&lt;local reference&gt;"
   * @return the reference
   * @throws InvalidReferenceException if the text is null or empty, or its
   *         name or local reference is malformed (also an empty local
   *         reference after "#")
   * @throws InvalidReferenceTypeException if the text has no absolute
   *         document name before the "#" (a relative reference, such as "f1"
   *         or "#f1"), or names a package
   */
  public static MDSReference create(String ref)
    throws InvalidReferenceException, InvalidReferenceTypeException {
    if (ref == null || ref.length() == 0) {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME, ref);
    }
    int hash = ref.indexOf('#');
    String name = (hash < 0) ? ref : ref.substring(0, hash);
    if (!name.startsWith("/")) {
      throw new InvalidReferenceTypeException(MDSExceptionKey.INVALID_REFERENCE_TYPE,
                                              ref, "absolute reference");
    }
    MOReference moRef = MOReference.create(name);
    LocalReference localRef = (hash < 0) ? null :
      LocalReference.createLocalReference(ref.substring(hash + 1));
    return new MDSReference(moRef, localRef);
  }

  /**
   * Creates a reference to a metadata object or a node within it.
   * @param moRef the reference of the metadata object, not null
   * @param localRef the reference of the node, or null for the whole object
   * @return the reference
   */
  public static MDSReference create(MOReference moRef, LocalReference localRef) {
    if (moRef == null) {
      throw new IllegalArgumentException("moRef");
    }
    return new MDSReference(moRef, localRef);
  }

  private MDSReference(MOReference moRef, LocalReference localRef) {
    mMORef = moRef;
    mLocalRef = localRef;
  }

  /**
   * @return the reference of the metadata object.
   */
  public MOReference getMOReference() {
    return mMORef;
  }

  /**
   * @return the reference of the node, or null for the whole object.
   */
  public LocalReference getLocalReference() {
    return mLocalRef;
  }

  /**
   * @return the text form: the absolute name, and "#" with the local
   *         reference when there is one.
   */
  @Override
  public String toString() {
    return (mLocalRef == null) ? mMORef.getName() :
      mMORef.getName() + "#" + mLocalRef.getLocalReferenceValue();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof MDSReference)) {
      return false;
    }
    MDSReference otherRef = (MDSReference)other;
    return mMORef.equals(otherRef.mMORef) &&
      (mLocalRef == null ? otherRef.mLocalRef == null :
       mLocalRef.equals(otherRef.mLocalRef));
  }

  @Override
  public int hashCode() {
    return 31 * mMORef.hashCode() +
      (mLocalRef == null ? 0 : mLocalRef.hashCode());
  }

  private final MOReference mMORef;
  private final LocalReference mLocalRef;
}
