package oracle.mds.internal.model;

/**
 * A read-only attribute of a model node.
 */
public interface ImmutableModelAttribute {

  /**
   * @return the attribute's local name
   */
  String getLocalName();

  /**
   * @return the attribute's namespace, or null
   */
  String getNamespace();

  /**
   * @return the attribute's qualified name
   */
  String getQName();

  /**
   * @return the attribute's prefix, or null
   */
  String getPrefix();
}
