package oracle.mds.internal.model;

/**
 * A walk over model nodes. Forward walks are read with hasNext/getNextNode, reverse walks with
 * hasPrevious/getPreviousNode.
 */
public interface Traversal {

  /**
   * @return true if getNextNode has a node to give
   */
  boolean hasNext();

  /**
   * @return the next node
   * @throws java.util.NoSuchElementException past the end
   */
  ImmutableModelNode getNextNode();

  /**
   * @return true if getPreviousNode has a node to give
   */
  boolean hasPrevious();

  /**
   * @return the previous node
   * @throws java.util.NoSuchElementException past the start
   */
  ImmutableModelNode getPreviousNode();
}
