package oracle.mds.internal.model;

import oracle.mds.config.FileTypeManager;
import oracle.mds.cust.CustomizationType;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.internal.model.dom.DOMModelNode;
import oracle.mds.internal.model.dom.UserDataHandlerImpl;
import oracle.mds.internal.util.xml.DOMUtil;
import oracle.mds.mopart.CustomizationLayer;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.persistence.PContext;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lays one customization layer's document over the content, through the edits of
 * {@link DOMModelNode}. A missing customization document changes nothing.
 * <p>
 * The customization document (README, "Customization documents") holds its edits in order,
 * each naming elements by local reference (the value of their <code>id</code> attribute; no
 * reference means the root element):
 * <pre>
 *   &lt;customization&gt;
 *     &lt;insert parent="p" position="first|last"&gt;content&lt;/insert&gt;
 *     &lt;insert after="s"&gt;content&lt;/insert&gt;    &lt;insert before="s"&gt;content&lt;/insert&gt;
 *     &lt;remove ref="x"/&gt;
 *     &lt;move ref="x" parent="p" position="first"/&gt;  (or after="s" / before="s")
 *     &lt;attribute ref="x" name="a" namespace="uri" value="v"/&gt;  (no value: removed)
 *   &lt;/customization&gt;
 * </pre>
 */
public class CustDocBuilder extends ContentModelBuilder {

  /**
   * Makes the builder of one layer.
   * @param part the customization document's part
   * @param typeMgr the instance's type manager
   * @param layer the customization layer
   * @param fileTypeMgr the instance's file type manager
   */
  public CustDocBuilder(MOPart part, TypeManager typeMgr, InternalCustLayer layer,
                        FileTypeManager fileTypeMgr) {
    mPart = part;
    mTypeMgr = typeMgr;
    mLayer = layer;
  }

  /** {@inheritDoc} */
  public MOPart getMOPart(PContext pContext) {
    return mPart;
  }

  /** {@inheritDoc} */
  public MOPartContent getMOPartContent(PContext pContext) {
    return BaseDocBuilder.lookup(mPart, pContext);
  }

  /**
   * Returns whether this builder is the tip (updatable) layer of its pipeline.
   * @return false; true for a {@link TipCustDocBuilder}
   */
  public boolean isTip() {
    return false;
  }

  /** {@inheritDoc} */
  public Document build(MDSContext context, Document content) {
    MOPartContent moc = getMOPartContent(context.getPContext());
    Document cust = moc == null ? null : BaseDocBuilder.read(moc);
    if (cust == null) {
      return content;
    }
    CustomizationLayer layer = mLayer;
    for (Node n = cust.getDocumentElement().getFirstChild(); n != null;
         n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        apply(context, content, (Element) n, layer);
      }
    }
    return content;
  }

  /** {@inheritDoc} */
  public Object getCacheKey() {
    return "cust:" + mPart.getDocumentName().getAbsoluteName();
  }

  private void apply(MDSContext ctx, Document content, Element edit,
                     CustomizationLayer layer) {
    String op = edit.getLocalName();
    if ("insert".equals(op)) {
      Node prev = null;
      for (Node n = edit.getFirstChild(); n != null; n = n.getNextSibling()) {
        Node added;
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          Element elem = (Element) content.importNode(n, true);
          DOMModelNode parent = new DOMModelNode(getParent(content, edit));
          parent.addNode(ctx, new DOMModelNode(elem, mTypeMgr), layer);
          mark(ctx, new DOMModelNode(elem, mTypeMgr));
          added = elem;
        } else if ((n.getNodeType() == Node.TEXT_NODE ||
                    n.getNodeType() == Node.CDATA_SECTION_NODE) &&
                   n.getNodeValue().trim().length() > 0) {
          Element parentElem = getParent(content, edit);
          new DOMModelNode(parentElem, mTypeMgr).addText(n.getNodeValue(),
                                               n.getNodeType() == Node.CDATA_SECTION_NODE,
                                               layer);
          added = parentElem.getLastChild();
        } else {
          continue;
        }
        if (prev == null) {
          place(content, edit, added);
        } else {
          prev.getParentNode().insertBefore(added, prev.getNextSibling()); // keep the edit's order
        }
        prev = added;
      }
    } else if ("remove".equals(op)) {
      Element target = find(content, edit, "ref");
      remove(ctx, content, target, layer);
    } else if ("move".equals(op)) {
      Element target = find(content, edit, "ref");
      remove(ctx, content, target, layer);
      DOMModelNode parent = new DOMModelNode(getParent(content, edit), mTypeMgr);
      parent.addNode(ctx, new DOMModelNode(target, mTypeMgr), null); // the owner stays
      parent.addCustomizationLayer(layer, CustomizationType.MODIFY);
      flag(parent.getContent());
      place(content, edit, target);
    } else if ("attribute".equals(op)) {
      DOMModelNode target = new DOMModelNode(find(content, edit, "ref"), mTypeMgr);
      String ns = attr(edit, "namespace");
      String name = edit.getAttribute("name");
      if (edit.hasAttribute("value")) {
        target.setAttribute(ctx, ns, name, edit.getAttribute("value"), layer);
        target.setCustomizationLayerInfoOnAttribute(ctx, ns, name, isTip());
      } else {
        target.removeAttribute(ctx, ns, name, layer);
        flag(target.getContent());
      }
    } else {
      throw new MDSRuntimeException(MDSExceptionKey.CUST_DOC_INVALID,
                                    mPart.getDocumentName().getAbsoluteName(), op);
    }
  }

  private void remove(MDSContext ctx, Document content, Element target,
                      CustomizationLayer layer) {
    Element parentElem = (Element) target.getParentNode();
    DOMModelNode parent = new DOMModelNode(parentElem, mTypeMgr);
    parent.removeChildNode(ctx, new DOMModelNode(target, mTypeMgr),
                           ModelDocuments.get(content, mTypeMgr), layer);
    flag(parentElem);
  }

  private void mark(MDSContext ctx, DOMModelNode node) {
    node.setCustomizationLayerInfo(ctx, isTip());
  }

  /** Flags the one element an edit changed, not its subtree, as customized by this layer. */
  private void flag(Element elem) {
    DOMUtil.setUserData(elem, isTip() ? UserDataHandlerImpl.IS_TIP_CUSTOMIZED_PROPERTY :
                        UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY, Boolean.TRUE);
  }

  /**
   * The parent an edit adds under: the parent of its "after"/"before" sibling, else the element
   * its "parent" names (the root when absent).
   */
  private Element getParent(Document content, Element edit) {
    String sibling = attr(edit, "after");
    if (sibling == null) {
      sibling = attr(edit, "before");
    }
    if (sibling != null) {
      return (Element) findByRef(content, sibling).getParentNode();
    }
    return find(content, edit, "parent");
  }

  /**
   * Moves a node just added (last child of its parent) to where the edit says.
   */
  private void place(Document content, Element edit, Node added) {
    Node parent = added.getParentNode();
    String after = attr(edit, "after");
    String before = attr(edit, "before");
    if (after != null) {
      parent.insertBefore(added, findByRef(content, after).getNextSibling());
    } else if (before != null) {
      parent.insertBefore(added, findByRef(content, before));
    } else if ("first".equals(attr(edit, "position"))) {
      parent.insertBefore(added, parent.getFirstChild());
    }
  }

  private Element find(Document content, Element edit, String attrName) {
    String ref = attr(edit, attrName);
    return ref == null || ref.length() == 0 ? content.getDocumentElement() : findByRef(content, ref);
  }

  private Element findByRef(Document content, String ref) {
    Element elem = ModelDocuments.findById(content.getDocumentElement(), ref);
    if (elem == null) {
      throw new MDSRuntimeException(MDSExceptionKey.CUST_DOC_INVALID,
                                    mPart.getDocumentName().getAbsoluteName(), ref);
    }
    return elem;
  }

  private static String attr(Element elem, String name) {
    return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
  }

  private final MOPart mPart;
  private final TypeManager mTypeMgr;
  private final InternalCustLayer mLayer;
}
