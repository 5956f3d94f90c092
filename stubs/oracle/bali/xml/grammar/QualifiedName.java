// Stand-in for the qualified name class of the XML grammar library (oracle.bali.xml.grammar),
// which can't be had: a namespace and a local name, compared by value.
package oracle.bali.xml.grammar;

/**
 * An XML name: a namespace and a local name. Instances are values; a null namespace is taken as
 * the empty one (no namespace), so both compare equal.
 */
public final class QualifiedName
{
  private QualifiedName(String namespace, String name)
  {
    mNamespace = (namespace == null) ? "" : namespace;
    mName = name;
  }

  /**
   * Gets the qualified name for a namespace and a local name.
   * @param namespace the namespace, null or "" for none
   * @param name the local name
   * @return the qualified name
   */
  public static QualifiedName getQualifiedName(String namespace, String name)
  {
    if (name == null)
      throw new IllegalArgumentException("name");
    return new QualifiedName(namespace, name);
  }

  /**
   * @return the local name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * @return the namespace, "" when there is none
   */
  public String getNamespace()
  {
    return mNamespace;
  }

  /**
   * Two qualified names are equal when namespace and local name are.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof QualifiedName))
      return false;
    QualifiedName other = (QualifiedName)o;
    return mName.equals(other.mName) && mNamespace.equals(other.mNamespace);
  }

  @Override
  public int hashCode()
  {
    return mNamespace.hashCode() * 31 + mName.hashCode();
  }

  /**
   * @return "{namespace}name", or "name" when there is no namespace
   */
  @Override
  public String toString()
  {
    return mNamespace.length() == 0 ? mName : "{" + mNamespace + "}" + mName;
  }

  private final String mNamespace;
  private final String mName;
}
