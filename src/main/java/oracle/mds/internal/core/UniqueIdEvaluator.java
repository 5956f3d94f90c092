package oracle.mds.internal.core;

import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.Type;
import oracle.mds.core.ConfigId;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Names the attribute that identifies an element within its document (its config id).
 */
public final class UniqueIdEvaluator
{
  private UniqueIdEvaluator()
  {
  }

  /**
   * The id attribute of an element. When the type definitions declare the element, it is the
   * attribute of the element's type whose type is xsd:ID (or derives from it), and none if the
   * type has no such attribute. When they don't (no type definitions, no key, or an undeclared
   * element), it is the attribute <code>id</code> without namespace. A namespaced id attribute
   * is named with the prefix the element uses for it ("mds:id"), or by its local name when the
   * element doesn't carry it.
   * @param request the element
   * @return the id attribute, or null when the element's type has none
   */
  public static ConfigId getIdentifier(IdRequest request)
  {
    ElementDef def = null;
    if (request.getTypeManager() != null && request.getXmlKey() != null)
      def = request.getTypeManager().getElementDef(request.getXmlKey());
    if (def == null)
      return new ConfigId(null, DEFAULT_ID);

    Type type = def.getType();
    if (type == null)
      return null;
    for (AttributeDef attr : type.getAttributeDefs())
    {
      if (isIdType(attr.getType()))
      {
        QualifiedName name = attr.getQualifiedName();
        return new ConfigId(name.getNamespace(), qualifiedName(request, name));
      }
    }
    return null;
  }

  /**
   * @return true if the type is xsd:ID or derives from it
   */
  private static boolean isIdType(Type type)
  {
    Set<Type> seen = new HashSet<Type>();
    for (Type t = type; t != null && seen.add(t); t = t.getBaseType())
    {
      if (XSD_ID.equals(t.getQualifiedName()))
        return true;
    }
    return false;
  }

  /**
   * @return the attribute's name as the element writes it (with its prefix), else its local name
   */
  private static String qualifiedName(IdRequest request, QualifiedName name)
  {
    String ns = name.getNamespace();
    if (ns.length() == 0)
      return name.getName();
    Element element = request.getElement();
    if (element != null)
    {
      Attr attr = element.getAttributeNodeNS(ns, name.getName());
      if (attr != null)
        return attr.getName();
    }
    Attributes attributes = request.getAttributes();
    if (attributes != null)
    {
      int index = attributes.getIndex(ns, name.getName());
      if (index >= 0)
        return attributes.getQName(index);
    }
    return name.getName();
  }

  /** The id attribute of elements that the type definitions don't declare. */
  private static final String DEFAULT_ID = "id";

  private static final QualifiedName XSD_ID =
    QualifiedName.getQualifiedName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "ID");
}
