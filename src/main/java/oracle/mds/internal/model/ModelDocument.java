package oracle.mds.internal.model;

/**
 * A model document that can be changed.
 */
public abstract class ModelDocument implements ImmutableModelDocument {

  /**
   * @return the whole document's model; a view rooted at a node returns the document it views
   */
  public abstract ModelDocument getContentModel();
}
