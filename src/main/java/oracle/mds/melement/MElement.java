package oracle.mds.melement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A read-only element of an MO's content, made from the merged DOM once; it keeps the DOM
 * element it was made from, for the bean of a bean MO.
 */
public class MElement extends MElementBase implements MNode {

  /**
   * Makes the read-only copy of a DOM element and its subtree.
   * @param elem the DOM element
   */
  public MElement(Element elem) {
    mElement = elem;
    mNamespace = elem.getNamespaceURI();
    mLocalName = elem.getLocalName() != null ? elem.getLocalName() : elem.getTagName();
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
        mAttrs.add(new String[] { a.getNamespaceURI(),
                                  a.getLocalName() != null ? a.getLocalName() : a.getName(),
                                  a.getValue() });
      }
    }
    mLocalRef = elem.hasAttribute("id") ? elem.getAttribute("id") : null;
    List<MNode> children = new ArrayList<MNode>();
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        children.add(new MElement((Element) n));
      } else if (n.getNodeType() == Node.TEXT_NODE ||
                 n.getNodeType() == Node.CDATA_SECTION_NODE) {
        children.add(new MText(n.getNodeValue()));
      }
    }
    mChildren = children.isEmpty() ? null : new MNodeList(children);
  }

  /** {@inheritDoc} */
  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  /** {@inheritDoc} */
  public String getNodeValue() {
    return null;
  }

  /**
   * Returns the element's namespace.
   * @return the namespace URI, or null
   */
  public String getNamespaceURI() {
    return mNamespace;
  }

  /**
   * Returns the element's local name.
   * @return the local name
   */
  public String getLocalName() {
    return mLocalName;
  }

  /**
   * Returns an attribute's value.
   * @param namespace the attribute's namespace, or null
   * @param name the attribute's local name
   * @return the value, or null when the attribute is not set
   */
  public String getAttribute(String namespace, String name) {
    for (String[] a : mAttrs) {
      if ((namespace == null ? a[0] == null : namespace.equals(a[0])) && name.equals(a[1])) {
        return a[2];
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  public String _getLocalRef() {
    return mLocalRef;
  }

  /** {@inheritDoc} */
  public MNodeList _getChildren() {
    return mChildren;
  }

  /**
   * Returns the DOM element this element was made from: the MO's merged content, not to be
   * changed.
   * @return the DOM element
   */
  public Element _getElement() {
    return mElement;
  }

  @Override
  public String toString() {
    return "<" + mLocalName + (mLocalRef == null ? "" : " id=" + mLocalRef) + ">";
  }

  /** A read-only text node. */
  private static final class MText implements MNode {
    MText(String value) {
      mValue = value;
    }

    public short getNodeType() {
      return Node.TEXT_NODE;
    }

    public String getNodeValue() {
      return mValue;
    }

    private final String mValue;
  }

  private final Element mElement;
  private final String mNamespace;
  private final String mLocalName;
  private final String mLocalRef;
  private final List<String[]> mAttrs = new ArrayList<String[]>();
  private final MNodeList mChildren;
}
