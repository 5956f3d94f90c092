package oracle.mds.internal.model;

import oracle.mds.internal.model.dom.DOMModelDocument;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers the content builders share: the model of the content being built, and the lookup of
 * an element by its local reference (the value of its <code>id</code> attribute).
 */
final class ModelDocuments {

  private ModelDocuments() {
  }

  /**
   * Returns the model registered on a content document, registering one first if needed.
   */
  static ModelDocument get(Document content, TypeManager typeMgr) {
    DOMModelDocument doc = DOMModelDocument.get(content);
    return doc != null ? doc : new DOMModelDocument(content, null, typeMgr, null);
  }

  /**
   * Returns the first element, in document order from elem, whose id is ref.
   */
  static Element findById(Element elem, String ref) {
    if (ref.equals(elem.getAttribute("id"))) {
      return elem;
    }
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element found = findById((Element) n, ref);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
