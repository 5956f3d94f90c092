package oracle.mds.internal.model;

import java.util.Locale;

import oracle.mds.config.FileTypeManager;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.dom.DOMModelNode;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.PContext;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lays the translation document of one locale over the content. A missing translation document
 * changes nothing. The document (README, "Translation documents") gives translated values by
 * local reference; without <code>attribute</code> the element's text is replaced:
 * <pre>
 *   &lt;translations&gt;
 *     &lt;value ref="x"&gt;text&lt;/value&gt;
 *     &lt;value ref="y" attribute="label"&gt;text&lt;/value&gt;
 *   &lt;/translations&gt;
 * </pre>
 */
public class TranslationDocBuilder extends ContentModelBuilder {

  /**
   * Makes the builder of a translation.
   * @param part the translation document's part
   * @param typeMgr the instance's type manager
   * @param locale the locale of the translation
   * @param transDoc the translation document's name
   * @param fileTypeMgr the instance's file type manager
   */
  public TranslationDocBuilder(MOPart part, TypeManager typeMgr, Locale locale,
                               DocumentName transDoc, FileTypeManager fileTypeMgr) {
    mPart = part;
    mTypeMgr = typeMgr;
    mTransDoc = transDoc;
  }

  /** {@inheritDoc} */
  public MOPart getMOPart(PContext pContext) {
    return mPart;
  }

  /** {@inheritDoc} */
  public MOPartContent getMOPartContent(PContext pContext) {
    return BaseDocBuilder.lookup(mPart, pContext);
  }

  /** {@inheritDoc} */
  public Document build(MDSContext context, Document content) {
    MOPartContent moc = getMOPartContent(context.getPContext());
    Document trans = moc == null ? null : BaseDocBuilder.read(moc);
    if (trans == null) {
      return content;
    }
    for (Node n = trans.getDocumentElement().getFirstChild(); n != null;
         n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element value = (Element) n;
      Element target = value.hasAttribute("ref") ?
        ModelDocuments.findById(content.getDocumentElement(), value.getAttribute("ref")) :
        content.getDocumentElement();
      if (target == null) {
        throw new MDSRuntimeException(MDSExceptionKey.CUST_DOC_INVALID,
                                      mTransDoc.getAbsoluteName(), value.getAttribute("ref"));
      }
      DOMModelNode node = new DOMModelNode(target, mTypeMgr);
      String text = value.getTextContent();
      if (value.hasAttribute("attribute")) {
        node.setAttribute(context, null, value.getAttribute("attribute"), text, null);
      } else {
        for (Node c = target.getFirstChild(); c != null; ) {
          Node next = c.getNextSibling();
          if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
            target.removeChild(c);
          }
          c = next;
        }
        node.addText(text, false, null);
      }
    }
    return content;
  }

  /** {@inheritDoc} */
  public Object getCacheKey() {
    return "trans:" + mTransDoc.getAbsoluteName();
  }

  private final MOPart mPart;
  private final TypeManager mTypeMgr;
  private final DocumentName mTransDoc;
}
