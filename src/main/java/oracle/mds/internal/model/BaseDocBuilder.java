package oracle.mds.internal.model;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.mds.config.FileTypeManager;
import oracle.mds.core.MDSReference;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.cache.CacheKeyUtil;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.mopart.MOPartContentImpl;
import oracle.mds.internal.persistence.PContextImpl;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The first builder of every pipeline: it reads the MO's base document and makes a private copy
 * of it that the later builders change.
 */
public class BaseDocBuilder extends ContentModelBuilder {

  /**
   * Makes the builder of a base document.
   * @param part the base document's part
   * @param typeMgr the instance's type manager
   * @param fileTypeMgr the instance's file type manager
   * @param ref the MO's reference
   * @param hasScope whether the document is scoped to a web application
   */
  public BaseDocBuilder(MOPart part, TypeManager typeMgr, FileTypeManager fileTypeMgr,
                        MDSReference ref, boolean hasScope) {
    mPart = part;
  }

  /** {@inheritDoc} */
  public MOPart getMOPart(PContext pContext) {
    return mPart;
  }

  /**
   * {@inheritDoc} The session's {@link MDSConstants#OVERRIDE_BASE_CLASSLOADER}, when set, is the
   * class loader of the read.
   */
  public MOPartContent getMOPartContent(PContext pContext) {
    Object loader = pContext instanceof PContextImpl ? ((PContextImpl) pContext)
      .getInternalProperty(MDSConstants.OVERRIDE_BASE_CLASSLOADER) : null;
    if (loader == null) {
      return lookup(mPart, pContext);
    }
    ((PContextImpl) pContext).setInternalProperty(MDSConstants.OVERRIDE_CLASSLOADER, loader);
    try {
      return lookup(mPart, pContext);
    } finally {
      ((PContextImpl) pContext).setInternalProperty(MDSConstants.OVERRIDE_CLASSLOADER, null);
    }
  }

  /** {@inheritDoc} */
  public Document build(MDSContext context, Document content) {
    MOPartContent moc = getMOPartContent(context.getPContext());
    Document doc = moc == null ? null : read(moc);
    if (doc == null) {
      throw new MDSRuntimeException(MDSExceptionKey.METADATA_NOT_FOUND,
                                    mPart.getDocumentName().getAbsoluteName());
    }
    return copy(doc);
  }

  /** {@inheritDoc} */
  public Object getCacheKey() {
    return CacheKeyUtil.getBaseDocKey(mPart.getDocumentName());
  }

  /**
   * Looks a part's document up now, when its content is a proxy; other contents are fixed.
   */
  public static MOPartContent lookup(MOPart part, PContext pContext) {
    MOPartContent moc = part.getMOPartContent();
    if (moc instanceof MOPartContentProxy) {
      return ((MOPartContentProxy) moc).resolve(pContext, part.getDocumentName());
    }
    return moc;
  }

  /**
   * Reads a content, turning a read failure into an unchecked exception that keeps it as cause.
   */
  static Document read(MOPartContent moc) {
    try {
      return moc.getDocument();
    } catch (MDSIOException e) {
      throw new MDSRuntimeException(e);
    }
  }

  /**
   * Returns a deep copy of a document in a new DOM document.
   */
  static Document copy(Document doc) {
    Document ret = newDocument();
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
        ret.appendChild(ret.importNode(n, true));
      }
    }
    return ret;
  }

  /**
   * Returns a new empty namespace-aware DOM document.
   */
  static Document newDocument() {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new MDSRuntimeException(e);
    }
  }

  private final MOPart mPart;
}
