package oracle.mds.type.relationships;

import javax.xml.namespace.QName;

import oracle.mds.type.TypeKey;

/**
 * A relationship definition: an attribute of a child element type whose value references a
 * parent (another element, in this or another document), with the names of the two roles.
 */
public class RelationshipDef
{
  /**
   * @param childType the type whose elements carry the attribute
   * @param childAttributeName the attribute's name
   * @param toParentRoleName the role of the parent as seen from the child, or null
   * @param toChildRoleName the role of the child as seen from the parent, or null
   * @param guidReference true if the value references the parent document by its GUID
   */
  public RelationshipDef(TypeKey childType, QName childAttributeName, String toParentRoleName,
                         String toChildRoleName, boolean guidReference)
  {
    mChildType = childType;
    mChildAttributeName = childAttributeName;
    mToParentRoleName = toParentRoleName;
    mToChildRoleName = toChildRoleName;
    mGuidReference = guidReference;
  }

  /**
   * @return the type whose elements carry the referencing attribute
   */
  public TypeKey getChildType()
  {
    return mChildType;
  }

  /**
   * @return the referencing attribute's name; an unqualified attribute has no namespace
   */
  public QName getChildAttributeName()
  {
    return mChildAttributeName;
  }

  /**
   * @return the role of the parent as seen from the child, or null
   */
  public String getToParentRoleName()
  {
    return mToParentRoleName;
  }

  /**
   * @return the role of the child as seen from the parent, or null
   */
  public String getToChildRoleName()
  {
    return mToChildRoleName;
  }

  /**
   * @return true if the attribute's value is "GUID" or "GUID#localRef" of the parent document,
   *         false if it is an MDS reference
   */
  public boolean isGuidReference()
  {
    return mGuidReference;
  }

  @Override
  public String toString()
  {
    return mChildType + "@" + mChildAttributeName + " toParent=" + mToParentRoleName +
           " toChild=" + mToChildRoleName + (mGuidReference ? " guid" : "");
  }

  private final TypeKey mChildType;
  private final QName   mChildAttributeName;
  private final String  mToParentRoleName;
  private final String  mToChildRoleName;
  private final boolean mGuidReference;
}
