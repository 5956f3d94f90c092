package oracle.mds.core;

/**
 * The attribute that holds the ids of an element's components: its
 * namespace URI (null when it has none) and its name, which may carry a
 * prefix ("mds:id").
 */
public class ConfigId {

  /**
   * @param namespaceUri the namespace URI of the attribute; null or "" for
   *        none
   * @param identifierName the name of the attribute, such as "id" or "mds:id"
   */
  public ConfigId(String namespaceUri, String identifierName) {
    mNamespaceUri =
      (namespaceUri == null || namespaceUri.length() == 0) ? null : namespaceUri;
    mIdentifierName = identifierName;
  }

  /**
   * @return the namespace URI of the id attribute, or null when it has none.
   */
  public String getNamespaceUri() {
    return mNamespaceUri;
  }

  /**
   * @return the name of the id attribute, as given (it may carry a prefix).
   */
  public String getIdentifierName() {
    return mIdentifierName;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ConfigId)) {
      return false;
    }
    ConfigId otherId = (ConfigId)other;
    return java.util.Objects.equals(mNamespaceUri, otherId.mNamespaceUri) &&
      java.util.Objects.equals(mIdentifierName, otherId.mIdentifierName);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(mNamespaceUri, mIdentifierName);
  }

  @Override
  public String toString() {
    return (mNamespaceUri == null) ? mIdentifierName :
      "{" + mNamespaceUri + "}" + mIdentifierName;
  }

  private final String mNamespaceUri;
  private final String mIdentifierName;
}
