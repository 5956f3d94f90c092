package oracle.mds.internal.melement;

import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.melement.MElement;
import oracle.mds.melement.MNode;
import oracle.mds.melement.MNodeList;

import oracle.mds.naming.LocalReference;

import org.w3c.dom.Document;


/**
 * The read-only tree of an MO's content.
 */
public class MDocument {

  /**
   * Makes the read-only tree of a DOM document.
   * @param doc the merged content
   */
  public MDocument(Document doc) {
    mTop = doc.getDocumentElement() == null ? null :
      new MElement(doc.getDocumentElement());
  }

  /**
   * Returns the top element.
   * @return the top element, or null for an empty document
   */
  public MElement getTopElement() {
    return mTop;
  }

  /**
   * Resolves a local reference: an id, a composite reference (ids joined by ":", each looked
   * for below the previous one) or a location path from the top element ("/a/b[2]").
   * @param ref the local reference
   * @return the node whose content is the element, or null when nothing matches
   */
  public ImmutableModelNode findElement(LocalReference ref) {
    if (mTop == null) {
      return null;
    }
    String value = ref.getLocalReferenceValue();
    MElement found = null;
    if (ref.getLocalReferenceType() == LocalReference.LOCATION_PATH) {
      if (value.startsWith("/")) {
        found = findPath(value.substring(1).split("/"));
      }
    } else {
      found = mTop;
      for (String id : value.split(":")) {
        found = findById(found, id);
        if (found == null) {
          break;
        }
      }
    }
    return found == null ? null : new Node(found);
  }

  private MElement findPath(String[] steps) {
    MElement current = null;
    for (String step : steps) {
      int pos = 1;
      String name = step;
      int bracket = step.indexOf('[');
      if (bracket > 0 && step.endsWith("]")) {
        name = step.substring(0, bracket);
        try {
          pos = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
        } catch (NumberFormatException e) {
          return null;
        }
      }
      if (current == null) {
        if (!name.equals(mTop.getLocalName()) || pos != 1) {
          return null;
        }
        current = mTop;
        continue;
      }
      MElement next = null;
      MNodeList children = current._getChildren();
      for (int i = 0; children != null && i < children.length() && next == null; i++) {
        MNode n = children.item(i);
        if (n instanceof MElement && name.equals(((MElement) n).getLocalName()) && --pos == 0) {
          next = (MElement) n;
        }
      }
      if (next == null) {
        return null;
      }
      current = next;
    }
    return current;
  }

  /** A found element seen as a model node. */
  private static final class Node implements ImmutableModelNode {
    Node(MElement elem) {
      mElem = elem;
    }

    public short getNodeType() {
      return org.w3c.dom.Node.ELEMENT_NODE;
    }

    public String getData() {
      return null;
    }

    public Object getContent() {
      return mElem;
    }

    public String getQName() {
      return mElem.getLocalName();
    }

    public String getName() {
      return mElem.getLocalName();
    }

    public String getNamespace() {
      return mElem.getNamespaceURI();
    }

    public XmlKey getXmlKey() {
      return null;
    }

    private final MElement mElem;
  }

  private static MElement findById(MElement elem, String localRef) {
    if (localRef.equals(elem._getLocalRef())) {
      return elem;
    }
    MNodeList children = elem._getChildren();
    for (int i = 0; children != null && i < children.length(); i++) {
      MNode n = children.item(i);
      if (n instanceof MElement) {
        MElement found = findById((MElement) n, localRef);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private final MElement mTop;
}
