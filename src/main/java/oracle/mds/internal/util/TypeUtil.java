package oracle.mds.internal.util;

import java.util.HashSet;
import java.util.Set;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Type;

/**
 * Questions about the types of the type definitions.
 */
public final class TypeUtil
{
  private TypeUtil()
  {
  }

  /**
   * @param def an element declaration, or null
   * @return its type, or null
   */
  public static Type getElementType(ElementDef def)
  {
    return (def == null) ? null : def.getType();
  }

  /**
   * A type is simple based when it is a simple type, or derives from one: a complex type with
   * simple content (text and attributes, no child elements). A complex type with element or
   * mixed content, xsd:anyType included, is not.
   * @param type a type, or null
   * @return true if the type's content is text only
   */
  public static boolean isSimpleBased(Type type)
  {
    // A cyclic derivation in a broken schema ends the walk.
    Set<Type> seen = new HashSet<Type>();
    for (Type t = type; t != null && seen.add(t); t = t.getBaseType())
    {
      if (t.isSimple())
        return true;
    }
    return false;
  }
}
