package oracle.mds.cust;

/**
 * How a customization layer touched a node.
 */
public enum CustomizationType
{
  /** The layer changed the node: its attributes, its text or its children. */
  MODIFY
}
