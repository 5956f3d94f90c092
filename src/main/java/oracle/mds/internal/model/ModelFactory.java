package oracle.mds.internal.model;

/**
 * Makes detached copies (snapshots) of model nodes.
 */
public interface ModelFactory {

  /**
   * Copy a node and its subtree into a document of its own.
   * @param node the node to copy
   * @param doc the document the node belongs to
   * @return the copy's document in slot 0 and the copied node in slot 1
   */
  Object[] adaptNode(ImmutableModelNode node, ImmutableModelDocument doc);
}
