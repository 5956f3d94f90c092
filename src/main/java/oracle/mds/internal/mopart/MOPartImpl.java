package oracle.mds.internal.mopart;

import java.util.Locale;

import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.DocumentName;

/**
 * The MOPart of the library; made through its static factories.
 */
public final class MOPartImpl implements MOPart {

  /**
   * Makes the part of a base document.
   * @param name the document's name
   * @param content its content
   * @return the part
   */
  public static MOPartImpl createBaseMOPart(DocumentName name, MOPartContent content) {
    return new MOPartImpl(Type.BASE, name, content);
  }

  /**
   * Makes the part of a customization document.
   * @param name the document's name
   * @param content its content
   * @param layer the layer the document belongs to
   * @return the part
   */
  public static MOPartImpl createCustMOPart(DocumentName name, MOPartContent content,
                                            InternalCustLayer layer) {
    return new MOPartImpl(Type.CUSTOMIZATION, name, content);
  }

  /**
   * Makes the part of a translation document.
   * @param translated the part whose values it translates
   * @param name the translation document's name
   * @param locale the locale of the translation
   * @param content its content
   * @return the part
   */
  public static MOPartImpl createTransMOPart(MOPart translated, DocumentName name,
                                             Locale locale, MOPartContent content) {
    return new MOPartImpl(Type.TRANSLATION, name, content);
  }

  /**
   * Makes the part of an extended metadata document.
   * @param name the document's name
   * @param content its content
   * @return the part
   */
  public static MOPartImpl createMDXMOPart(DocumentName name, MOPartContent content) {
    return new MOPartImpl(Type.MDX, name, content);
  }

  private MOPartImpl(Type type, DocumentName name, MOPartContent content) {
    mType = type;
    mName = name;
    mContent = content;
  }

  /** {@inheritDoc} */
  public Type getType() {
    return mType;
  }

  /** {@inheritDoc} */
  public DocumentName getDocumentName() {
    return mName;
  }

  /** {@inheritDoc} */
  public MOPartContent getMOPartContent() {
    return mContent;
  }

  @Override
  public String toString() {
    return mType + ":" + mName.getAbsoluteName();
  }

  private final Type mType;
  private final DocumentName mName;
  private final MOPartContent mContent;
}
