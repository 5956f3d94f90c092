// Stand-in for the type definition class of the XML grammar library (oracle.bali.xml.grammar),
// which can't be had: a simple or complex type read from an XML Schema by SchemaReader.
package oracle.bali.xml.grammar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A type of the grammar: a simple type, or a complex type with its child element declarations
 * and attribute declarations (those of its base type included when it extends one). A type
 * named in a schema is one object, so types compare by identity.
 */
public final class Type
{
  Type(GrammarResolver resolver, QualifiedName name, boolean simple)
  {
    mResolver = resolver;
    mName = name;
    mSimple = simple;
  }

  /**
   * @return the type's name, or null for an anonymous type
   */
  public QualifiedName getQualifiedName()
  {
    return mName;
  }

  /**
   * @return true for a simple type (a built-in one, or a schema's simpleType)
   */
  public boolean isSimple()
  {
    return mSimple;
  }

  /**
   * @return the type this one derives from (by restriction, extension, list or union base), or
   *         null when it names none
   */
  public Type getBaseType()
  {
    return (mBaseName == null) ? null : mResolver.getType(mBaseName);
  }

  /**
   * @return true if the content model holds a wildcard (xsd:any), or the type is xsd:anyType
   */
  public boolean hasElementWildcard()
  {
    // A cyclic derivation in a broken schema ends the walk.
    Set<Type> seen = new HashSet<Type>();
    for (Type t = this; t != null && seen.add(t); t = t.inheritedModelBase())
    {
      if (t.mWildcard || t.hasWildcard(t.mParticles, new HashSet<Object>()))
        return true;
    }
    return false;
  }

  /**
   * The child element declarations of the content model, in schema order, with references
   * resolved to the global declarations they name; an extension's base comes first.
   * @return the child element declarations
   */
  public List<ElementDef> getElementDefs()
  {
    List<ElementDef> defs = new ArrayList<ElementDef>();
    collectElements(defs, new HashSet<Object>());
    return defs;
  }

  /**
   * The attribute declarations of this type, references resolved, those of the base type
   * included (for extension and restriction alike).
   * @return the attribute declarations
   */
  public List<AttributeDef> getAttributeDefs()
  {
    List<AttributeDef> defs = new ArrayList<AttributeDef>();
    collectAttributes(defs, new HashSet<Object>());
    return defs;
  }

  /**
   * Finds an attribute declaration of this type by name.
   * @param name the attribute name; an unqualified attribute has no namespace
   * @return the declaration, or null
   */
  public AttributeDef getAttributeDef(QualifiedName name)
  {
    for (AttributeDef def : getAttributeDefs())
    {
      if (def.getQualifiedName().equals(name))
        return def;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return (mName == null) ? "(anonymous type)" : mName.toString();
  }

  //--- package scoped: filled in by SchemaReader

  void setBaseName(QualifiedName baseName, boolean extension)
  {
    mBaseName = baseName;
    mExtension = extension;
  }

  void addParticle(Object particle)
  {
    mParticles.add(particle);
  }

  void addAttribute(Object attribute)
  {
    mAttributes.add(attribute);
  }

  void setWildcard()
  {
    mWildcard = true;
  }

  /**
   * The base whose content model this type inherits: only an extension of a complex type does.
   */
  private Type inheritedModelBase()
  {
    if (!mExtension || mBaseName == null)
      return null;
    Type base = getBaseType();
    return (base == null || base.isSimple()) ? null : base;
  }

  private boolean hasWildcard(List<Object> particles, Set<Object> seen)
  {
    for (Object p : particles)
    {
      if (p == WILDCARD)
        return true;
      if (p instanceof QualifiedName && seen.add(p))
      {
        List<Object> group = mResolver.getGroup((QualifiedName)p);
        if (group != null && hasWildcard(group, seen))
          return true;
      }
    }
    return false;
  }

  private void collectElements(List<ElementDef> defs, Set<Object> seen)
  {
    if (!seen.add(this))
      return;
    Type base = inheritedModelBase();
    if (base != null)
      base.collectElements(defs, seen);
    collectParticles(mParticles, defs, seen);
  }

  private void collectParticles(List<Object> particles, List<ElementDef> defs, Set<Object> seen)
  {
    for (Object p : particles)
    {
      if (p instanceof ElementDef)
      {
        ElementDef def = ((ElementDef)p).resolve();
        if (def != null)
          defs.add(def);
      }
      else if (p instanceof QualifiedName && seen.add(p))
      {
        // A model group reference
        List<Object> group = mResolver.getGroup((QualifiedName)p);
        if (group != null)
          collectParticles(group, defs, seen);
      }
    }
  }

  private void collectAttributes(List<AttributeDef> defs, Set<Object> seen)
  {
    if (!seen.add(this))
      return;
    Type base = getBaseType();
    if (base != null && !base.isSimple())
      base.collectAttributes(defs, seen);
    collectAttributeList(mAttributes, defs, seen);
  }

  private void collectAttributeList(List<Object> attributes, List<AttributeDef> defs,
                                    Set<Object> seen)
  {
    for (Object a : attributes)
    {
      if (a instanceof AttributeDef)
      {
        AttributeDef def = ((AttributeDef)a).resolve();
        if (def != null)
        {
          // A restriction restates an attribute of its base: the later declaration wins.
          for (int i = 0; i < defs.size(); i++)
          {
            if (defs.get(i).getQualifiedName().equals(def.getQualifiedName()))
            {
              defs.remove(i);
              break;
            }
          }
          defs.add(def);
        }
      }
      else if (a instanceof QualifiedName && seen.add(a))
      {
        // An attribute group reference
        List<Object> group = mResolver.getAttributeGroup((QualifiedName)a);
        if (group != null)
          collectAttributeList(group, defs, seen);
      }
    }
  }

  /** The particle that stands for an element wildcard (xsd:any) in a content model. */
  static final Object WILDCARD = new Object();

  private final GrammarResolver mResolver;
  private final QualifiedName   mName;
  private final boolean         mSimple;
  private QualifiedName         mBaseName;
  private boolean               mExtension;
  private boolean               mWildcard;
  private final List<Object>    mParticles  = new ArrayList<Object>();
  private final List<Object>    mAttributes = new ArrayList<Object>();
}
