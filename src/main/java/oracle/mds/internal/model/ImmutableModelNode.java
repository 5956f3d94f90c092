package oracle.mds.internal.model;

import oracle.bali.xml.metadata.XmlKey;

/**
 * A read-only node of a model document: an element or a text node. Events and change lists use
 * nodes as map keys, so two wrappers around the same underlying node must be equal.
 */
public interface ImmutableModelNode {

  /**
   * @return the node type, as the DOM constants give it (element, text, CDATA)
   */
  short getNodeType();

  /**
   * @return the character data of a text node
   */
  String getData();

  /**
   * @return the underlying node of the backing model (for the DOM model, the DOM node)
   */
  Object getContent();

  /**
   * @return the qualified (prefixed) name of an element
   */
  String getQName();

  /**
   * @return the local name of an element
   */
  String getName();

  /**
   * @return the namespace of an element, or null
   */
  String getNamespace();

  /**
   * @return the key of the element in the grammar, or null for a non-element
   */
  XmlKey getXmlKey();
}
