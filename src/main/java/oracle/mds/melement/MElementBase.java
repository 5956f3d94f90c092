package oracle.mds.melement;

/**
 * The part of a read-only element that the library's lookups use.
 */
public abstract class MElementBase {

  /**
   * Returns the element's local reference.
   * @return the value of its id attribute, or null when it has none
   */
  public abstract String _getLocalRef();

  /**
   * Returns the element's children.
   * @return the children, or null when it has none
   */
  public abstract MNodeList _getChildren();
}
