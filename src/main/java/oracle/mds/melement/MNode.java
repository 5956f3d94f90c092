package oracle.mds.melement;

/**
 * A node of the read-only tree of an MO's content.
 */
public interface MNode {

  /**
   * Returns the node's type, with the values of {@link org.w3c.dom.Node} (1 for an element,
   * 3 for text).
   * @return the node type
   */
  short getNodeType();

  /**
   * Returns the node's value: the text of a text node, null for an element.
   * @return the value
   */
  String getNodeValue();
}
