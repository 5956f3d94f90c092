package oracle.mds.internal.model;

/**
 * The kinds of walk a model document offers.
 */
public enum TraversalType {
  /** All children of the start node's parent, first to last. */
  SIBLING_TRAVERSAL,
  /** All children of the start node's parent, last to first. */
  SIBLING_REVERSE_TRAVERSAL,
  /** The children of the start node, first to last. */
  CHILD_TRAVERSAL
}
