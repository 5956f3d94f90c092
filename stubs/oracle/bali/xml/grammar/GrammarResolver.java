// Stand-in for the grammar resolver of the XML grammar library (oracle.bali.xml.grammar), which
// can't be had: the global declarations and named types of a set of XML Schema files, read by
// SchemaReader, and the lookup of an element declaration by its path of element names.
package oracle.bali.xml.grammar;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The grammar of a set of XML Schema files: global element and attribute declarations, named
 * types, model groups and attribute groups, and the schema-level appinfo items per target
 * namespace.
 */
public final class GrammarResolver
{
  private GrammarResolver()
  {
  }

  /**
   * Reads XML Schema files, with the files they include and import (by schemaLocation), into one
   * grammar.
   * @param schemaUrls the schema files
   * @return the grammar
   * @throws IOException if a file can't be read
   * @throws SAXException if a file is not well-formed or not an XML Schema
   */
  public static GrammarResolver createGrammarResolver(List<URL> schemaUrls)
    throws IOException, SAXException
  {
    GrammarResolver resolver = new GrammarResolver();
    SchemaReader reader = new SchemaReader(resolver);
    for (URL url : schemaUrls)
      reader.read(url);
    return resolver;
  }

  /**
   * @param name the element name
   * @return the global element declaration with that name, or null
   */
  public ElementDef getElementDef(QualifiedName name)
  {
    return mElements.get(name);
  }

  /**
   * @return the global element declarations
   */
  public Collection<ElementDef> getElementDefs()
  {
    return Collections.unmodifiableCollection(mElements.values());
  }

  /**
   * @param name the attribute name
   * @return the global attribute declaration with that name, or null
   */
  public AttributeDef getAttributeDef(QualifiedName name)
  {
    return mAttributes.get(name);
  }

  /**
   * @param name a type name; names in the XML Schema namespace are the built-in types
   * @return the named type, or null when none is defined
   */
  public Type getType(QualifiedName name)
  {
    if (name == null)
      return null;
    if (XSD_NAMESPACE.equals(name.getNamespace()))
    {
      synchronized (mBuiltins)
      {
        Type t = mBuiltins.get(name);
        if (t == null)
        {
          boolean anyType = ANY_TYPE.equals(name);
          t = new Type(this, name, !anyType);
          if (anyType)
            t.setWildcard();
          mBuiltins.put(name, t);
        }
        return t;
      }
    }
    return mTypes.get(name);
  }

  /**
   * Finds the declaration of a child element within a parent element: a declaration of the
   * parent type's content model with that name, else a global declaration that substitutes for
   * one there, else a global declaration when the content model holds a wildcard.
   * @param parent the parent element's declaration
   * @param child the child element's name
   * @return the child's declaration, or null when the grammar allows none
   */
  public ElementDef getChildElementDef(ElementDef parent, QualifiedName child)
  {
    Type type = (parent == null) ? null : parent.getType();
    if (type == null)
      return null;
    List<ElementDef> defs = type.getElementDefs();
    for (ElementDef def : defs)
    {
      if (def.getQualifiedName().equals(child))
        return def;
    }
    ElementDef global = getElementDef(child);
    if (global == null)
      return null;
    Set<QualifiedName> seen = new HashSet<QualifiedName>();
    for (QualifiedName head = global.getSubstitutionGroup(); head != null && seen.add(head); )
    {
      for (ElementDef def : defs)
      {
        if (def.isGlobal() && def.getQualifiedName().equals(head))
          return global;
      }
      ElementDef headDef = getElementDef(head);
      head = (headDef == null) ? null : headDef.getSubstitutionGroup();
    }
    return type.hasElementWildcard() ? global : null;
  }

  /**
   * Finds an element declaration by a path of element names that starts at a global element.
   * @param path the element names, outermost first
   * @return the declaration of the last element, or null when the grammar has none
   */
  public ElementDef findElementDef(List<QualifiedName> path)
  {
    if (path == null || path.isEmpty())
      return null;
    ElementDef def = getElementDef(path.get(0));
    for (int i = 1; def != null && i < path.size(); i++)
      def = getChildElementDef(def, path.get(i));
    return def;
  }

  /**
   * Finds an attribute declaration of the element at a path of element names.
   * @param path the element names, outermost first
   * @param attribute the attribute name
   * @return the attribute's declaration, or null when the grammar has none
   */
  public AttributeDef findAttributeDef(List<QualifiedName> path, QualifiedName attribute)
  {
    ElementDef def = findElementDef(path);
    Type type = (def == null) ? null : def.getType();
    return (type == null) ? null : type.getAttributeDef(attribute);
  }

  /**
   * @param namespace a target namespace
   * @return the items of the schema-level xsd:annotation/xsd:appinfo of the schema files with
   *         that target namespace
   */
  public List<Element> getSchemaAppInfo(String namespace)
  {
    List<Element> items = mSchemaAppInfo.get(namespace == null ? "" : namespace);
    return (items == null) ? Collections.<Element>emptyList() : items;
  }

  /**
   * @return the named types and the anonymous types of element declarations that can be reached
   *         from the global declarations and named types
   */
  public Collection<Type> getTypes()
  {
    Set<Type> types = new LinkedHashSet<Type>();
    Deque<Type> todo = new ArrayDeque<Type>(mTypes.values());
    for (ElementDef def : mElements.values())
    {
      Type t = def.getType();
      if (t != null)
        todo.add(t);
    }
    while (!todo.isEmpty())
    {
      Type t = todo.pop();
      if (!types.add(t))
        continue;
      for (ElementDef def : t.getElementDefs())
      {
        Type dt = def.getType();
        if (dt != null && !types.contains(dt))
          todo.add(dt);
      }
    }
    return types;
  }

  //--- package scoped

  static Element findAppInfo(List<Element> items, QualifiedName name)
  {
    for (Element item : items)
    {
      if (name.getName().equals(item.getLocalName()) &&
          name.getNamespace().equals(item.getNamespaceURI() == null ? "" : item.getNamespaceURI()))
        return item;
    }
    return null;
  }

  List<Object> getGroup(QualifiedName name)
  {
    return mGroups.get(name);
  }

  List<Object> getAttributeGroup(QualifiedName name)
  {
    return mAttributeGroups.get(name);
  }

  static final String XSD_NAMESPACE = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  static final QualifiedName ANY_TYPE = QualifiedName.getQualifiedName(XSD_NAMESPACE, "anyType");
  static final QualifiedName ANY_SIMPLE_TYPE =
    QualifiedName.getQualifiedName(XSD_NAMESPACE, "anySimpleType");

  final Map<QualifiedName, ElementDef>   mElements        = new LinkedHashMap<QualifiedName, ElementDef>();
  final Map<QualifiedName, AttributeDef> mAttributes      = new HashMap<QualifiedName, AttributeDef>();
  final Map<QualifiedName, Type>         mTypes           = new LinkedHashMap<QualifiedName, Type>();
  final Map<QualifiedName, List<Object>> mGroups          = new HashMap<QualifiedName, List<Object>>();
  final Map<QualifiedName, List<Object>> mAttributeGroups = new HashMap<QualifiedName, List<Object>>();
  final Map<String, List<Element>>       mSchemaAppInfo   = new HashMap<String, List<Element>>();
  private final Map<QualifiedName, Type> mBuiltins        = new HashMap<QualifiedName, Type>();
}
