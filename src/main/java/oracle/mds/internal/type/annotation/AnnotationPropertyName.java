package oracle.mds.internal.type.annotation;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.type.TypeManager;

/**
 * The type annotations that MDS reads: metadata items in the namespace
 * http://xmlns.oracle.com/mds of an element declaration's xsd:appinfo.
 */
public enum AnnotationPropertyName
{
  /** mds:assignGuid: "true" on a document's root element gives its documents a GUID. */
  ASSIGN_GUID("assignGuid");

  private AnnotationPropertyName(String itemName)
  {
    mQualifiedName = QualifiedName.getQualifiedName(TypeManager.MDS_NAMESPACE, itemName);
  }

  /**
   * @return the name of the metadata item
   */
  public QualifiedName getQualifiedName()
  {
    return mQualifiedName;
  }

  private final QualifiedName mQualifiedName;
}
