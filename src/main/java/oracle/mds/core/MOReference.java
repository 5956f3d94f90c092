package oracle.mds.core;

import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.MDSGUID;

/**
 * A reference to a metadata object: its name, and its GUID when the
 * reference was made with one. References are equal when both their names
 * and their GUIDs are.
 */
public class MOReference {

  /**
   * Creates a reference by name.
   * @param moName the absolute name of the metadata object, such as
   *        "/a/b.xml"
   * @return the reference, without a GUID
   * @throws InvalidReferenceException if the name is null, empty or malformed
   * @throws InvalidReferenceTypeException if the name is relative or names a
   *         package
   */
  public static MOReference create(String moName)
    throws InvalidReferenceException, InvalidReferenceTypeException {
    return create((MOName)DocumentName.create(moName));
  }

  /**
   * Creates a reference by name.
   * @param moName the name of the metadata object, not null
   * @return the reference, without a GUID
   */
  public static MOReference create(MOName moName) {
    return create(moName, null);
  }

  /**
   * Creates a reference by name and GUID.
   * @param moName the name of the metadata object, not null
   * @param guid the GUID of the metadata object, or null for none
   * @return the reference
   */
  public static MOReference create(MOName moName, MDSGUID guid) {
    if (moName == null) {
      throw new IllegalArgumentException("moName");
    }
    return new MOReference(moName, guid);
  }

  private MOReference(MOName moName, MDSGUID guid) {
    mMOName = moName;
    mGUID = guid;
  }

  /**
   * @return the name of the metadata object.
   */
  public MOName getMOName() {
    return mMOName;
  }

  /**
   * @return the absolute name of the metadata object.
   */
  public String getName() {
    return mMOName.getAbsoluteName();
  }

  /**
   * @return the GUID this reference was made with, or null.
   */
  public MDSGUID getGUID() {
    return mGUID;
  }

  /**
   * @return the absolute name, followed by the GUID in parentheses when
   *         there is one.
   */
  @Override
  public String toString() {
    return (mGUID == null) ? getName() : getName() + " (" + mGUID + ")";
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof MOReference)) {
      return false;
    }
    MOReference otherRef = (MOReference)other;
    return mMOName.equals(otherRef.mMOName) &&
      (mGUID == null ? otherRef.mGUID == null : mGUID.equals(otherRef.mGUID));
  }

  @Override
  public int hashCode() {
    return mMOName.hashCode();
  }

  private final MOName mMOName;
  private final MDSGUID mGUID;
}
