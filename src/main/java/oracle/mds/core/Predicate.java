package oracle.mds.core;

import javax.xml.namespace.QName;

/**
 * The name of an extended metadata property: an attribute of an entry of an MDX document.
 */
public final class Predicate {

  /** The namespace of the library's own extended metadata properties. */
  public static final String MDS_NAMESPACE = "http://xmlns.oracle.com/mds";

  /** Whether the element may be customized ("true" or "false"). */
  public static final Predicate CUSTOMIZATIONALLOWED =
    new Predicate(MDS_NAMESPACE, "customizationAllowed");

  /** The policies under which the element may be customized, whitespace separated. */
  public static final Predicate CUSTOMIZATIONALLOWEDBY =
    new Predicate(MDS_NAMESPACE, "customizationAllowedBy");

  /**
   * Makes a predicate.
   * @param namespace the property's namespace, or null
   * @param name the property's local name
   */
  public Predicate(String namespace, String name) {
    mQName = new QName(namespace == null ? "" : namespace, name);
  }

  /**
   * Returns the property's qualified name.
   * @return the name
   */
  public QName getQName() {
    return mQName;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Predicate && mQName.equals(((Predicate) other).mQName);
  }

  @Override
  public int hashCode() {
    return mQName.hashCode();
  }

  @Override
  public String toString() {
    return mQName.toString();
  }

  private final QName mQName;
}
