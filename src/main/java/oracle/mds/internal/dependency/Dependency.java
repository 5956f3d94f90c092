package oracle.mds.internal.dependency;

import oracle.mds.core.MOReference;
import oracle.mds.naming.Id;
import oracle.mds.naming.MOName;

/**
 * A reference from an element of a document (the child) to a document or an element in it (the
 * parent). A typed dependency carries the relationship's role names; an untyped one has none.
 */
public class Dependency
{
  /**
   * @param childId the id of the referring element, or null
   * @param parentDocRef the referenced document
   * @param parentId the id of the referenced element, or null for the document itself
   * @param toParentRole the role of the parent as seen from the child, or null
   * @param toChildRole the role of the child as seen from the parent, or null
   * @param guidReference true if the reference names the parent by its GUID
   */
  public Dependency(Id childId, MOReference parentDocRef, Id parentId, String toParentRole,
                    String toChildRole, boolean guidReference)
  {
    mChildId = childId;
    mParentDocRef = parentDocRef;
    mParentId = parentId;
    mToParentRole = toParentRole;
    mToChildRole = toChildRole;
    mGuidReference = guidReference;
  }

  /**
   * @return the id of the referring element, or null
   */
  public Id getChildId()
  {
    return mChildId;
  }

  /**
   * @return the referenced document
   */
  public MOReference getParentDocRef()
  {
    return mParentDocRef;
  }

  /**
   * @return the name of the referenced document
   */
  public MOName getParentDocName()
  {
    return mParentDocRef.getMOName();
  }

  /**
   * @return the id of the referenced element, or null
   */
  public Id getParentId()
  {
    return mParentId;
  }

  /**
   * @return the role of the parent as seen from the child, or null
   */
  public String getToParentRole()
  {
    return mToParentRole;
  }

  /**
   * @return the role of the child as seen from the parent, or null
   */
  public String getToChildRole()
  {
    return mToChildRole;
  }

  /**
   * @return true if the reference names the parent by its GUID
   */
  public boolean isGuidReference()
  {
    return mGuidReference;
  }

  private final Id mChildId;
  private final MOReference mParentDocRef;
  private final Id mParentId;
  private final String mToParentRole;
  private final String mToChildRole;
  private final boolean mGuidReference;
}
