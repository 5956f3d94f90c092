// Part of the stand-in for the XML grammar library (oracle.bali.xml.grammar), which can't be
// had: reads the XML Schema files of a type-config into a GrammarResolver with the JDK's DOM.
package oracle.bali.xml.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the part of XML Schema that a grammar needs: global and local element declarations
 * (with element references, substitution groups and element form), complex types (sequence,
 * choice and all groups, model group references, wildcards, simple and complex content by
 * extension or restriction), simple types, attribute declarations (with references, attribute
 * groups and attribute form), xsd:annotation/xsd:appinfo items, and xsd:include/xsd:import by
 * schemaLocation. Facets, identity constraints and occurrence counts are not kept.
 */
final class SchemaReader
{
  SchemaReader(GrammarResolver resolver)
  {
    mResolver = resolver;
  }

  /**
   * Reads one schema file and those it includes or imports; a file is read once.
   */
  void read(URL url)
    throws IOException, SAXException
  {
    read(url, null);
  }

  private void read(URL url, String includingNamespace)
    throws IOException, SAXException
  {
    if (!mRead.add(url.toExternalForm()))
      return;

    Document doc = parse(url);
    Element schema = doc.getDocumentElement();
    if (!isXsd(schema, "schema"))
      throw new SAXException("not an XML Schema: " + url);

    Context ctx = new Context();
    ctx.mUrl = url;
    ctx.mTargetNamespace = schema.getAttribute("targetNamespace");
    // An included schema without a target namespace takes the including schema's one.
    ctx.mChameleon = !schema.hasAttribute("targetNamespace") && includingNamespace != null;
    if (ctx.mChameleon)
      ctx.mTargetNamespace = includingNamespace;
    ctx.mElementsQualified = "qualified".equals(schema.getAttribute("elementFormDefault"));
    ctx.mAttributesQualified = "qualified".equals(schema.getAttribute("attributeFormDefault"));

    for (Element child : children(schema))
    {
      String kind = child.getLocalName();
      if (kind.equals("include") || kind.equals("redefine"))
        readReferenced(ctx, child, ctx.mTargetNamespace);
      else if (kind.equals("import"))
        readReferenced(ctx, child, null);
      else if (kind.equals("annotation"))
      {
        List<Element> items = mResolver.mSchemaAppInfo.get(ctx.mTargetNamespace);
        if (items == null)
        {
          items = new ArrayList<Element>();
          mResolver.mSchemaAppInfo.put(ctx.mTargetNamespace, items);
        }
        items.addAll(appInfo(child));
      }
      else if (kind.equals("element"))
      {
        ElementDef def = new ElementDef(mResolver, globalName(ctx, child), true, false);
        readElement(ctx, def, child);
        if (child.hasAttribute("substitutionGroup"))
          def.setSubstitutionGroup(qname(ctx, child, child.getAttribute("substitutionGroup")));
        mResolver.mElements.put(def.getQualifiedName(), def);
      }
      else if (kind.equals("attribute"))
      {
        AttributeDef def = new AttributeDef(mResolver, globalName(ctx, child), false);
        readAttribute(ctx, def, child);
        mResolver.mAttributes.put(def.getQualifiedName(), def);
      }
      else if (kind.equals("complexType"))
      {
        Type type = new Type(mResolver, globalName(ctx, child), false);
        readComplexType(ctx, type, child);
        mResolver.mTypes.put(type.getQualifiedName(), type);
      }
      else if (kind.equals("simpleType"))
      {
        Type type = new Type(mResolver, globalName(ctx, child), true);
        readSimpleType(ctx, type, child);
        mResolver.mTypes.put(type.getQualifiedName(), type);
      }
      else if (kind.equals("group"))
      {
        List<Object> particles = new ArrayList<Object>();
        for (Element p : children(child))
          readParticle(ctx, p, particles);
        mResolver.mGroups.put(globalName(ctx, child), particles);
      }
      else if (kind.equals("attributeGroup"))
      {
        List<Object> attributes = new ArrayList<Object>();
        for (Element a : children(child))
          readAttributeUse(ctx, a, attributes);
        mResolver.mAttributeGroups.put(globalName(ctx, child), attributes);
      }
    }
  }

  private void readReferenced(Context ctx, Element ref, String includingNamespace)
    throws IOException, SAXException
  {
    String location = ref.getAttribute("schemaLocation");
    if (location.length() > 0)
      read(new URL(ctx.mUrl, location), includingNamespace);
  }

  /**
   * Reads the type, substitution group head and appinfo of an element declaration.
   */
  private void readElement(Context ctx, ElementDef def, Element decl)
  {
    if (decl.hasAttribute("type"))
      def.setTypeName(qname(ctx, decl, decl.getAttribute("type")));
    for (Element child : children(decl))
    {
      String kind = child.getLocalName();
      if (kind.equals("annotation"))
        def.addAppInfo(appInfo(child));
      else if (kind.equals("complexType"))
      {
        Type type = new Type(mResolver, null, false);
        readComplexType(ctx, type, child);
        def.setType(type);
      }
      else if (kind.equals("simpleType"))
      {
        Type type = new Type(mResolver, null, true);
        readSimpleType(ctx, type, child);
        def.setType(type);
      }
    }
  }

  private void readAttribute(Context ctx, AttributeDef def, Element decl)
  {
    if (decl.hasAttribute("type"))
      def.setTypeName(qname(ctx, decl, decl.getAttribute("type")));
    for (Element child : children(decl))
    {
      String kind = child.getLocalName();
      if (kind.equals("annotation"))
        def.addAppInfo(appInfo(child));
      else if (kind.equals("simpleType"))
      {
        Type type = new Type(mResolver, null, true);
        readSimpleType(ctx, type, child);
        def.setType(type);
      }
    }
  }

  private void readComplexType(Context ctx, Type type, Element decl)
  {
    for (Element child : children(decl))
    {
      String kind = child.getLocalName();
      if (kind.equals("simpleContent") || kind.equals("complexContent"))
      {
        for (Element derivation : children(child))
        {
          String how = derivation.getLocalName();
          if (!how.equals("extension") && !how.equals("restriction"))
            continue;
          type.setBaseName(qname(ctx, derivation, derivation.getAttribute("base")),
                           how.equals("extension"));
          readContent(ctx, type, derivation);
        }
      }
      else
        readContent(ctx, type, child);
    }
  }

  /**
   * Reads one child of a complex type or of its derivation: a particle or an attribute use.
   */
  private void readContent(Context ctx, Type type, Element child)
  {
    String kind = child.getLocalName();
    if (kind.equals("sequence") || kind.equals("choice") || kind.equals("all") ||
        kind.equals("group"))
    {
      List<Object> particles = new ArrayList<Object>();
      readParticle(ctx, child, particles);
      for (Object p : particles)
        type.addParticle(p);
    }
    else if (kind.equals("extension") || kind.equals("restriction"))
    {
      for (Element c : children(child))
        readContent(ctx, type, c);
    }
    else
    {
      List<Object> attributes = new ArrayList<Object>();
      readAttributeUse(ctx, child, attributes);
      for (Object a : attributes)
        type.addAttribute(a);
    }
  }

  /**
   * Adds the element declarations (ElementDef), model group references (QualifiedName) and
   * wildcards that a particle holds to a list, flattening nested groups.
   */
  private void readParticle(Context ctx, Element particle, List<Object> particles)
  {
    String kind = particle.getLocalName();
    if (kind.equals("element"))
    {
      if (particle.hasAttribute("ref"))
      {
        particles.add(new ElementDef(mResolver, qname(ctx, particle, particle.getAttribute("ref")),
                                     false, true));
      }
      else
      {
        boolean qualified = particle.hasAttribute("form")
          ? "qualified".equals(particle.getAttribute("form")) : ctx.mElementsQualified;
        QualifiedName name =
          QualifiedName.getQualifiedName(qualified ? ctx.mTargetNamespace : "",
                                         particle.getAttribute("name"));
        ElementDef def = new ElementDef(mResolver, name, false, false);
        readElement(ctx, def, particle);
        particles.add(def);
      }
    }
    else if (kind.equals("group") && particle.hasAttribute("ref"))
      particles.add(qname(ctx, particle, particle.getAttribute("ref")));
    else if (kind.equals("any"))
      particles.add(Type.WILDCARD);
    else if (kind.equals("sequence") || kind.equals("choice") || kind.equals("all"))
    {
      for (Element child : children(particle))
        readParticle(ctx, child, particles);
    }
  }

  /**
   * Adds an attribute declaration (AttributeDef) or attribute group reference (QualifiedName) to
   * a list. Prohibited attributes and attribute wildcards are left out.
   */
  private void readAttributeUse(Context ctx, Element use, List<Object> attributes)
  {
    String kind = use.getLocalName();
    if (kind.equals("attribute"))
    {
      if ("prohibited".equals(use.getAttribute("use")))
        return;
      if (use.hasAttribute("ref"))
      {
        attributes.add(new AttributeDef(mResolver, qname(ctx, use, use.getAttribute("ref")),
                                        true));
        return;
      }
      boolean qualified = use.hasAttribute("form")
        ? "qualified".equals(use.getAttribute("form")) : ctx.mAttributesQualified;
      QualifiedName name =
        QualifiedName.getQualifiedName(qualified ? ctx.mTargetNamespace : "",
                                       use.getAttribute("name"));
      AttributeDef def = new AttributeDef(mResolver, name, false);
      readAttribute(ctx, def, use);
      attributes.add(def);
    }
    else if (kind.equals("attributeGroup") && use.hasAttribute("ref"))
      attributes.add(qname(ctx, use, use.getAttribute("ref")));
  }

  private void readSimpleType(Context ctx, Type type, Element decl)
  {
    for (Element child : children(decl))
    {
      if (child.getLocalName().equals("restriction") && child.hasAttribute("base"))
        type.setBaseName(qname(ctx, child, child.getAttribute("base")), false);
    }
  }

  /**
   * @return the items (child elements) of the xsd:appinfo elements of an xsd:annotation
   */
  private static List<Element> appInfo(Element annotation)
  {
    List<Element> items = new ArrayList<Element>();
    for (Element info : children(annotation))
    {
      if (info.getLocalName().equals("appinfo"))
        items.addAll(children(info));
    }
    return items;
  }

  private static QualifiedName globalName(Context ctx, Element decl)
  {
    return QualifiedName.getQualifiedName(ctx.mTargetNamespace, decl.getAttribute("name"));
  }

  /**
   * Resolves a QName-valued attribute (type, ref, base ...) with the prefixes in scope.
   */
  private static QualifiedName qname(Context ctx, Element scope, String value)
  {
    value = value.trim();
    int colon = value.indexOf(':');
    String prefix = (colon < 0) ? null : value.substring(0, colon);
    String local = value.substring(colon + 1);
    String ns;
    if ("xml".equals(prefix))
      ns = XMLConstants.XML_NS_URI;
    else
      ns = scope.lookupNamespaceURI(prefix);
    // Unprefixed names in an included schema without a namespace belong to the including one.
    if ((ns == null || ns.length() == 0) && ctx.mChameleon)
      ns = ctx.mTargetNamespace;
    return QualifiedName.getQualifiedName(ns, local);
  }

  private static boolean isXsd(Element e, String localName)
  {
    return GrammarResolver.XSD_NAMESPACE.equals(e.getNamespaceURI()) &&
           localName.equals(e.getLocalName());
  }

  /**
   * @return the child elements of an element that are in the XML Schema namespace, or all
   *         child elements of an xsd:appinfo
   */
  private static List<Element> children(Element parent)
  {
    boolean any = isXsd(parent, "appinfo");
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE &&
          (any || GrammarResolver.XSD_NAMESPACE.equals(n.getNamespaceURI())))
        list.add((Element)n);
    }
    return list;
  }

  private static Document parse(URL url)
    throws IOException, SAXException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream in = url.openStream();
      try
      {
        InputSource source = new InputSource(in);
        source.setSystemId(url.toExternalForm());
        return builder.parse(source);
      }
      finally
      {
        in.close();
      }
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
    catch (SAXException e)
    {
      // The message names the file, which a parser's message does not always do.
      throw new SAXException(url + ": " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new IOException(url + ": " + e.getMessage(), e);
    }
  }

  /** What the declarations of one schema file are read against. */
  private static final class Context
  {
    URL     mUrl;
    String  mTargetNamespace;
    boolean mChameleon;
    boolean mElementsQualified;
    boolean mAttributesQualified;
  }

  private final GrammarResolver mResolver;
  private final Set<String>     mRead = new HashSet<String>();
}
