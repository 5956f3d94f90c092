package oracle.mds.cust.policies;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.MetadataObject;
import oracle.mds.naming.LocalReference;

/**
 * What a customization policy is asked about: an element of an MO, or an attribute of it.
 */
public class PolicyTarget {

  /**
   * Makes a target.
   * @param mo the MO
   * @param elemRef the element's local reference, or null for the MO's top element
   * @param attrQName the attribute's name, or null for the element itself
   */
  public PolicyTarget(MetadataObject mo, LocalReference elemRef, QualifiedName attrQName) {
    mMO = mo;
    mElemRef = elemRef;
    mAttrQName = attrQName;
  }

  /**
   * Returns the MO.
   * @return the MO
   */
  public MetadataObject getMetadataObject() {
    return mMO;
  }

  /**
   * Returns the element's local reference.
   * @return the reference, or null for the top element
   */
  public LocalReference getElementReference() {
    return mElemRef;
  }

  /**
   * Returns the attribute's name.
   * @return the name, or null when the target is the element
   */
  public QualifiedName getAttributeQName() {
    return mAttrQName;
  }

  private final MetadataObject mMO;
  private final LocalReference mElemRef;
  private final QualifiedName mAttrQName;
}
