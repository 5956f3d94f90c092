package oracle.mds.type;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.metadata.XmlKey;

/**
 * Identifies the type of an element: the type of the declaration that an XmlKey names in the
 * type definitions. Elements declared with the same named type have equal keys; an anonymous
 * type belongs to its one declaration.
 */
public final class TypeKey
{
  TypeKey(Type type)
  {
    mType = type;
  }

  /**
   * @param key the element's key
   * @param typeManager the type definitions
   * @return the element's type key, or null when the element is not declared there
   */
  public static TypeKey getTypeKey(XmlKey key, TypeManager typeManager)
  {
    if (key == null || typeManager == null)
      return null;
    ElementDef def = typeManager.getElementDef(key);
    Type type = (def == null) ? null : def.getType();
    return (type == null) ? null : new TypeKey(type);
  }

  /**
   * Type keys are equal when they identify the same type.
   */
  @Override
  public boolean equals(Object o)
  {
    return (o instanceof TypeKey) && ((TypeKey)o).mType == mType;
  }

  @Override
  public int hashCode()
  {
    return System.identityHashCode(mType);
  }

  @Override
  public String toString()
  {
    return mType.toString();
  }

  private final Type mType;
}
