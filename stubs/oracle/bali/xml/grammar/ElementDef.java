// Stand-in for the element definition class of the XML grammar library (oracle.bali.xml.grammar),
// which can't be had: an element declaration read from an XML Schema by SchemaReader.
package oracle.bali.xml.grammar;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An element declaration: its name, its type and the items of its
 * xsd:annotation/xsd:appinfo. A global declaration is one object; a local one belongs to the
 * content model of the type that declares it.
 */
public final class ElementDef
{
  ElementDef(GrammarResolver resolver, QualifiedName name, boolean global, boolean reference)
  {
    mResolver = resolver;
    mName = name;
    mGlobal = global;
    mReference = reference;
  }

  /**
   * @return the element's name
   */
  public QualifiedName getQualifiedName()
  {
    return mName;
  }

  /**
   * @return true for a declaration at the top of a schema
   */
  public boolean isGlobal()
  {
    return mGlobal;
  }

  /**
   * The element's type: its inline type, the type it names, its substitution group head's
   * type, or else xsd:anyType.
   * @return the type, or null when a named type is not defined
   */
  public Type getType()
  {
    if (mType != null)
      return mType;
    if (mTypeName != null)
      return mResolver.getType(mTypeName);
    // A member of a substitution group without a type of its own has its head's type. A cycle of
    // heads in a broken schema ends the walk.
    java.util.Set<ElementDef> seen = new java.util.HashSet<ElementDef>();
    seen.add(this);
    QualifiedName headName = mSubstitutionGroup;
    while (headName != null)
    {
      ElementDef head = mResolver.getElementDef(headName);
      if (head == null || !seen.add(head))
        break;
      if (head.mType != null || head.mTypeName != null)
        return head.getType();
      headName = head.mSubstitutionGroup;
    }
    return mResolver.getType(GrammarResolver.ANY_TYPE);
  }

  /**
   * @return the name of the head of this global element's substitution group, or null
   */
  public QualifiedName getSubstitutionGroup()
  {
    return mSubstitutionGroup;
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
    return "element " + mName;
  }

  //--- package scoped: filled in by SchemaReader

  /**
   * @return this declaration, or the global one that this reference names (null if undefined)
   */
  ElementDef resolve()
  {
    return mReference ? mResolver.getElementDef(mName) : this;
  }

  void setTypeName(QualifiedName typeName)
  {
    mTypeName = typeName;
  }

  void setType(Type type)
  {
    mType = type;
  }

  void setSubstitutionGroup(QualifiedName head)
  {
    mSubstitutionGroup = head;
  }

  void addAppInfo(List<Element> items)
  {
    mAppInfo.addAll(items);
  }

  private final GrammarResolver mResolver;
  private final QualifiedName   mName;
  private final boolean         mGlobal;
  private final boolean         mReference;
  private QualifiedName         mTypeName;
  private Type                  mType;
  private QualifiedName         mSubstitutionGroup;
  private final List<Element>   mAppInfo = new ArrayList<Element>();
}
