// Stands in for oracle.bali.xml.grammar.QualifiedName of the XML grammar library (not available):
// a namespace URI and a local name, with the members that project lines call.
package oracle.bali.xml.grammar;

import java.util.Objects;

/**
 * A qualified XML name: a namespace URI (null or "" for none) and a local name.
 */
public final class QualifiedName
{
  /**
   * @param namespace the namespace URI, or null
   * @param name the local name
   * @return the qualified name
   */
  public static QualifiedName getQualifiedName(String namespace, String name)
  {
    return new QualifiedName(namespace, name);
  }

  private QualifiedName(String namespace, String name)
  {
    mNamespace = namespace;
    mName = name;
  }

  /**
   * @return the namespace URI, or null
   */
  public String getNamespace()
  {
    return mNamespace;
  }

  /**
   * @return the local name
   */
  public String getName()
  {
    return mName;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof QualifiedName))
    {
      return false;
    }
    QualifiedName q = (QualifiedName)other;
    return Objects.equals(mNamespace, q.mNamespace) && Objects.equals(mName, q.mName);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mNamespace, mName);
  }

  @Override
  public String toString()
  {
    return (mNamespace == null || mNamespace.length() == 0) ? mName :
           "{" + mNamespace + "}" + mName;
  }

  private final String mNamespace;
  private final String mName;
}
