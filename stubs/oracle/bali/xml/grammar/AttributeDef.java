// Stand-in for the attribute definition class of the XML grammar library
// (oracle.bali.xml.grammar), which can't be had: an attribute declaration read from an XML Schema
// by SchemaReader.
package oracle.bali.xml.grammar;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An attribute declaration: its name, its simple type and the items of its
 * xsd:annotation/xsd:appinfo.
 */
public final class AttributeDef
{
  AttributeDef(GrammarResolver resolver, QualifiedName name, boolean reference)
  {
    mResolver = resolver;
    mName = name;
    mReference = reference;
  }

  /**
   * @return the attribute's name; an unqualified attribute has no namespace
   */
  public QualifiedName getQualifiedName()
  {
    return mName;
  }

  /**
   * @return the attribute's type: its inline type, the type it names, or xsd:anySimpleType
   */
  public Type getType()
  {
    if (mType != null)
      return mType;
    return mResolver.getType(mTypeName != null ? mTypeName : GrammarResolver.ANY_SIMPLE_TYPE);
  }

  /**
   * The first item of the declaration's xsd:annotation/xsd:appinfo with the given name.
   * @param name the item's element name
   * @return the item element, or null when the declaration has none
   */
  public Element getAppInfo(QualifiedName name)
  {
    return GrammarResolver.findAppInfo(mAppInfo, name);
  }

  @Override
  public String toString()
  {
    return "attribute " + mName;
  }

  //--- package scoped: filled in by SchemaReader

  /**
   * @return this declaration, or the global one that this reference names (null if undefined)
   */
  AttributeDef resolve()
  {
    return mReference ? mResolver.getAttributeDef(mName) : this;
  }

  void setTypeName(QualifiedName typeName)
  {
    mTypeName = typeName;
  }

  void setType(Type type)
  {
    mType = type;
  }

  void addAppInfo(List<Element> items)
  {
    mAppInfo.addAll(items);
  }

  private final GrammarResolver mResolver;
  private final QualifiedName   mName;
  private final boolean         mReference;
  private QualifiedName         mTypeName;
  private Type                  mType;
  private final List<Element>   mAppInfo = new ArrayList<Element>();
}
