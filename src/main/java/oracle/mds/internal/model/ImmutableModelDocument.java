package oracle.mds.internal.model;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.bali.xml.grammar.ElementDef;
import oracle.mds.core.ConfigId;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.naming.LocalReference;

/**
 * A read-only model document, or a view of one rooted at a node (events are given the view rooted
 * at the parent of their source node).
 */
public interface ImmutableModelDocument {

  /**
   * @param node a node of this document
   * @return the node's local reference in slot 0 and, in slot 1, Boolean.TRUE if that reference
   *         is positional (brittle)
   */
  Object[] getReferenceAndBrittleness(ImmutableModelNode node);

  /**
   * Walk nodes. With a null start a sibling walk gives only the root of this view.
   * @param context the context, may be null
   * @param start the node to start from, or null
   * @param type the kind of walk
   * @return the walk
   */
  Traversal getTraversal(MDSContext context, ImmutableModelNode start, TraversalType type);

  /**
   * @param node a node of the document
   * @return a new modifiable list of the node's ancestor elements in the whole document, root
   *         first, without the node itself
   */
  List<ImmutableModelNode> getAncestors(ImmutableModelNode node);

  /**
   * @param node an element
   * @return the element's definition in the types, or null when it has none
   */
  ElementDef getElementDef(ImmutableModelNode node);

  /**
   * @param node an element
   * @return the config id (the identifying attribute) of the element, or null
   */
  ConfigId getConfigId(ImmutableModelNode node);

  /**
   * @param node an element
   * @return the name of an attribute that identifies the element locally, or null
   */
  QName getLocalUniqueId(ImmutableModelNode node);

  /**
   * @return the document's top element
   */
  ImmutableModelNode getRootNode();

  /**
   * @param ref a local reference
   * @return a walk over the elements the reference names
   */
  Traversal findNodes(LocalReference ref);
}
