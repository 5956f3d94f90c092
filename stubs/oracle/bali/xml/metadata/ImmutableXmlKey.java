// Stand-in for the immutable XML key of the XML metadata library (oracle.bali.xml.metadata),
// which can't be had: an XmlKey value made from a path of element names.
package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;

/**
 * An XmlKey value: a copy of the path it is made from, compared by path and attribute name.
 */
public class ImmutableXmlKey
  implements XmlKey
{
  /**
   * @param path element names, outermost first; the list is copied
   * @param attribute the attribute name, or null for an element key
   */
  protected ImmutableXmlKey(List<QualifiedName> path, QualifiedName attribute)
  {
    if (path == null || path.isEmpty())
      throw new IllegalArgumentException("path");
    mPath = Collections.unmodifiableList(new ArrayList<QualifiedName>(path));
    mAttribute = attribute;
  }

  /**
   * @param path element names, outermost first
   * @return the key of the last element of the path
   */
  public static ImmutableXmlKey createElementKey(List<QualifiedName> path)
  {
    return new ImmutableXmlKey(path, null);
  }

  /**
   * @param namespace the namespace of a (global) element
   * @param localName its local name
   * @return the key of that element on its own
   */
  public static ImmutableXmlKey createElementKey(String namespace, String localName)
  {
    return new ImmutableXmlKey(
      Collections.singletonList(QualifiedName.getQualifiedName(namespace, localName)), null);
  }

  /**
   * @param path element names, outermost first
   * @param attribute the attribute name; an unqualified attribute has no namespace
   * @return the key of that attribute of the last element of the path
   */
  public static ImmutableXmlKey createAttributeKey(List<QualifiedName> path,
                                                   QualifiedName attribute)
  {
    if (attribute == null)
      throw new IllegalArgumentException("attribute");
    return new ImmutableXmlKey(path, attribute);
  }

  public String getTargetNamespace()
  {
    return mPath.get(0).getNamespace();
  }

  public List<QualifiedName> getElementQNamePath()
  {
    return mPath;
  }

  public QualifiedName getAttributeQName()
  {
    return mAttribute;
  }

  /**
   * Keys are equal when their paths and attribute names are.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ImmutableXmlKey))
      return false;
    ImmutableXmlKey other = (ImmutableXmlKey)o;
    return mPath.equals(other.mPath) &&
           (mAttribute == null ? other.mAttribute == null : mAttribute.equals(other.mAttribute));
  }

  @Override
  public int hashCode()
  {
    return mPath.hashCode() * 31 + (mAttribute == null ? 0 : mAttribute.hashCode());
  }

  /**
   * @return for example "{ns}page/form@id"
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    String sep = "";
    for (QualifiedName name : mPath)
    {
      sb.append(sep).append(name);
      sep = "/";
    }
    if (mAttribute != null)
      sb.append('@').append(mAttribute);
    return sb.toString();
  }

  private final List<QualifiedName> mPath;
  private final QualifiedName       mAttribute;
}
