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
    return new MOPartImpl(Type.BASE, name, content, null, null, null);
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
    return new MOPartImpl(Type.CUSTOMIZATION, name, content, layer, null, null);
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
    return new MOPartImpl(Type.TRANSLATION, name, content, null, locale, translated);
  }

  /**
   * Makes the part of an extended metadata document.
   * @param name the document's name
   * @param content its content
   * @return the part
   */
  public static MOPartImpl createMDXMOPart(DocumentName name, MOPartContent content) {
    return new MOPartImpl(Type.MDX, name, content, null, null, null);
  }

  private MOPartImpl(Type type, DocumentName name, MOPartContent content,
                     InternalCustLayer layer, Locale locale, MOPart translated) {
    mType = type;
    mName = name;
    mContent = content;
    mLayer = layer;
    mLocale = locale;
    mTranslated = translated;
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

  /** {@inheritDoc} */
  public Locale getLocale() {
    return mLocale;
  }

  /** {@inheritDoc} */
  public MOPart getTranslatedPart() {
    return mTranslated;
  }

  /**
   * Returns the customization layer of a customization part.
   * @return the layer, or null for other parts
   */
  public InternalCustLayer getCustLayer() {
    return mLayer;
  }

  @Override
  public String toString() {
    return mType + ":" + mName.getAbsoluteName();
  }

  private final Type mType;
  private final DocumentName mName;
  private final MOPartContent mContent;
  private final InternalCustLayer mLayer;
  private final Locale mLocale;
  private final MOPart mTranslated;
}
