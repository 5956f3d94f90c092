package oracle.mds.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.core.ConfigId;
import oracle.mds.dependency.DependencyFilter;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.config.jaxb.MdsConfigType;
import oracle.mds.internal.config.jaxb.ObjectFactory;
import oracle.mds.internal.config.jaxb.TypeConfigType;
import oracle.mds.internal.core.IdRequest;
import oracle.mds.internal.core.UniqueIdEvaluator;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.persistence.NamespaceRules;
import oracle.mds.internal.type.annotation.AnnotationPropertyName;
import oracle.mds.internal.type.annotation.TypeAnnotationProvider;
import oracle.mds.internal.util.TypeUtil;
import oracle.mds.persistence.stores.file.FileMetadataStore;
import oracle.mds.type.relationships.RelationshipDef;
import oracle.mds.type.relationships.RelationshipDefs;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Type definitions read from the schemas that a type-config names (page.xsd, which includes
 * links.xsd): element definitions, metadata items by key, relationship definitions, the GUID
 * annotation and the id attribute.
 */
public class TypeDefinitionsTest
{
  private static final String NS = "urn:test:page";
  private static final String MDS = "http://xmlns.oracle.com/mds";
  private static final QualifiedName ALLOWED = QualifiedName.getQualifiedName(MDS, "customizationAllowed");
  private static final QualifiedName ALLOWED_BY = QualifiedName.getQualifiedName(MDS, "customizationAllowedBy");

  private static TypeManager sTypes;

  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  @BeforeClass
  public static void readTypeConfig() throws Exception
  {
    sTypes = TypeManager.createTypeManager(
      typeConfig("<classpath>oracle/mds/type/page.xsd</classpath>"), null);
  }

  /** Element definitions by name, and which types are simple based. */
  @Test
  public void elementDefinitionsAreSimpleOrComplex()
  {
    ElementDef page = sTypes.getElementDef(NS, "page");
    assertEquals(QualifiedName.getQualifiedName(NS, "page"), page.getQualifiedName());
    assertFalse(TypeUtil.isSimpleBased(TypeUtil.getElementType(page)));
    // Text with attributes (simple content by extension of xsd:string)
    ElementDef ref = sTypes.getElementDef(NS, "ref");
    assertEquals(QualifiedName.getQualifiedName(NS, "refType"), ref.getType().getQualifiedName());
    assertTrue(TypeUtil.isSimpleBased(ref.getType()));
    // Element content by extension, from the included schema
    assertFalse(TypeUtil.isSimpleBased(sTypes.getElementDef(NS, "link").getType()));
    // A local element of a built-in simple type
    assertTrue(TypeUtil.isSimpleBased(TypeUtil.getElementType(
      sTypes.getElementDef(key(null, "page", "form", "field")))));
    // Local elements are not global; other namespaces and missing names have no definition
    assertNull(sTypes.getElementDef(NS, "form"));
    assertNull(sTypes.getElementDef(null, "page"));
    assertNull(TypeUtil.getElementType(sTypes.getElementDef(NS, "nothing")));
    assertFalse(TypeUtil.isSimpleBased(null));
  }

  /** customizationAllowed / customizationAllowedBy of elements and attributes, by key path. */
  @Test
  public void metadataItemsFollowTheKeyPath()
  {
    MetadataProvider md = sTypes.getMetadataProvider();
    XmlKey form = key(null, "page", "form");
    assertEquals(NS, form.getTargetNamespace());
    assertEquals("true", md.getMetadataItem(form, ALLOWED));
    assertEquals("admin site", md.getMetadataItem(form, ALLOWED_BY));
    // A key made from a sub-list is a copy, and equal to the same path made afresh
    List<QualifiedName> path = new ArrayList<QualifiedName>(form.getElementQNamePath());
    path.add(qn("field"));
    XmlKey fromSubList = ImmutableXmlKey.createElementKey(path.subList(0, 2));
    path.clear();
    assertEquals(form, fromSubList);
    // The local form has no key of its own: [form] names no declaration
    assertNull(md.getMetadataItem(key(null, "form"), ALLOWED));
    // An element with no metadata, and an element reached through a reference
    assertNull(md.getMetadataItem(key(null, "page", "form", "field"), ALLOWED));
    assertNull(md.getMetadataItem(key(null, "page", "form", "ref"), ALLOWED_BY));
    // Attributes: unqualified ones have no namespace
    assertEquals("false", md.getMetadataItem(
      ImmutableXmlKey.createAttributeKey(form.getElementQNamePath(), QualifiedName.getQualifiedName(null, "title")), ALLOWED));
    assertNull(md.getMetadataItem(
      ImmutableXmlKey.createAttributeKey(form.getElementQNamePath(), qn("title")), ALLOWED));
    assertNull(md.getMetadataItem(
      ImmutableXmlKey.createAttributeKey(form.getElementQNamePath(), QualifiedName.getQualifiedName("", "id")), ALLOWED));
    // A path whose elements are in another namespace names nothing
    assertNull(md.getMetadataItem(ImmutableXmlKey.createElementKey(Arrays.asList(
      QualifiedName.getQualifiedName(NS, "page"), QualifiedName.getQualifiedName(null, "form"))), ALLOWED));
  }

  /** A child's key continues the parent's path unless the child's declaration is global. */
  @Test
  public void childKeysDeriveFromTheGrammar()
  {
    TypeAnnotationProvider tap = TypeAnnotationProvider.getOrCreateInstance(sTypes);
    XmlKey page = ImmutableXmlKey.createElementKey(NS, "page");
    XmlKey form = DerivedXmlKey.createElementKey(tap.getGrammarResolver(), page, qn("form"));
    assertEquals(key(null, "page", "form"), form);
    // An element reference starts a key of its own
    assertEquals(key(null, "ref"), DerivedXmlKey.createElementKey(tap.getGrammarResolver(), form, qn("ref")));
    // A global element under an undeclared parent, and an undeclared child
    XmlKey unknown = DerivedXmlKey.createElementKey(tap.getGrammarResolver(), page, qn("other"));
    assertEquals(key(null, "page", "other"), unknown);
    assertEquals(key(null, "link"), DerivedXmlKey.createElementKey(tap.getGrammarResolver(), unknown, qn("link")));
    assertNull(TypeKey.getTypeKey(unknown, sTypes));
    // Elements of one named type share a type key
    assertEquals(TypeKey.getTypeKey(key(null, "ref"), sTypes),
                 TypeKey.getTypeKey(key(null, "page", "form", "ref"), sTypes));
  }

  /** Relationship definitions come back with their roles, filtered by child type and role. */
  @Test
  public void relationshipsFilterByTypeAndRole()
  {
    TypeKey ref = TypeKey.getTypeKey(key(null, "ref"), sTypes);
    TypeKey link = TypeKey.getTypeKey(key(null, "page", "link"), sTypes);
    DependencyFilter refType = DependencyFilter.createChildTypeFilter(ref);

    List<RelationshipDef> defs = defs(refType);
    assertEquals(2, defs.size());
    RelationshipDef target = defs.get(0);
    assertEquals(new QName("", "target"), target.getChildAttributeName());
    assertEquals("uses", target.getToParentRoleName());
    assertEquals("usedBy", target.getToChildRoleName());
    assertFalse(target.isGuidReference());
    assertTrue(defs.get(1).isGuidReference());
    assertEquals("owns", defs.get(1).getToChildRoleName());

    // The inherited attribute of linkType
    List<RelationshipDef> linkDefs = defs(DependencyFilter.createChildTypeFilter(link));
    assertEquals(1, linkDefs.size());
    assertEquals(new QName("", "href"), linkDefs.get(0).getChildAttributeName());

    // One role across types (href counts for baseLinkType and for linkType); type and role
    // together; roles of one kind are alternatives
    assertEquals(3, defs(DependencyFilter.createParentRoleFilter("uses")).size());
    assertEquals(Arrays.asList(target),
                 defs(refType, DependencyFilter.createParentRoleFilter("uses")));
    assertEquals(2, defs(refType, DependencyFilter.createChildRoleFilter("usedBy"),
                         DependencyFilter.createChildRoleFilter("owns")).size());
    assertEquals(0, defs(refType, DependencyFilter.createChildRoleFilter("linkedFrom")).size());
    assertEquals(4, defs((DependencyFilter)null).size());
    assertFalse(RelationshipDefs.EMPTY_REL_DEFS.hasNext());
  }

  /** The GUID annotation of a root element, and the id attribute of elements. */
  @Test
  public void guidAnnotationAndIdAttribute() throws Exception
  {
    TypeAnnotationProvider tap = TypeAnnotationProvider.getOrCreateInstance(sTypes);
    assertEquals("true", tap.getAnnotationValue(key(null, "page"), AnnotationPropertyName.ASSIGN_GUID));
    assertNull(tap.getAnnotationValue(key(null, "ref"), AnnotationPropertyName.ASSIGN_GUID));

    assertEquals(new ConfigId(null, "id"), id(null, key(null, "page", "form"), sTypes));
    // A declared type without an ID attribute has none; an undeclared element has "id"
    assertNull(id(null, key(null, "page", "form", "field"), sTypes));
    assertEquals(new ConfigId(null, "id"), id(null, key(null, "page", "other"), sTypes));
    assertEquals(new ConfigId(null, "id"), id(null, key(null, "page"), null));
    // A qualified ID attribute (derived from xsd:ID) is named with the element's prefix
    Element link = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
      .createElementNS(NS, "x:link");
    link.setAttributeNS(NS, "x:key", "k1");
    assertEquals(new ConfigId(NS, "x:key"), id(link, key(null, "link"), sTypes));
    assertEquals(new ConfigId(NS, "key"), id(null, key(null, "link"), sTypes));
  }

  /** An mds entry is read through the persistence manager, and its include beside it. */
  @Test
  public void mdsEntriesReadThroughTheStore() throws Exception
  {
    File dir = mTemp.newFolder("store", "types");
    for (String name : new String[] { "page.xsd", "links.xsd" })
      Files.copy(getClass().getResourceAsStream(name), new File(dir, name).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
    NamespaceRules rules = new NamespaceRules();
    rules.addNamespace("/", new FileMetadataStore(dir.getParent()));
    TypeManager types = TypeManager.createTypeManager(
      typeConfig("<mds>/types/page.xsd</mds>"), new InternalPManager(rules));
    assertNotNull(types.getElementDef(NS, "link"));
    assertNotNull(types.getSchema(NS));
    assertNull(types.getSchema("urn:other"));
  }

  /** Entries that can't be read give TYPE_DEFINITION_NOT_READ. */
  @Test
  public void unreadableEntriesFail() throws Exception
  {
    File bad = mTemp.newFile("bad.xsd");
    Files.write(bad.toPath(), "<notASchema/>".getBytes("UTF-8"));
    String[] entries = { "<classpath>oracle/mds/type/none.xsd</classpath>",
                         "<mds>/types/page.xsd</mds>",
                         "<file>" + bad.getPath() + "</file>" };
    for (String entry : entries)
    {
      try
      {
        TypeManager.createTypeManager(typeConfig(entry), null);
        fail(entry);
      }
      catch (MDSException e)
      {
        assertEquals(MDSExceptionKey.TYPE_DEFINITION_NOT_READ, e.getKey());
      }
    }
    // No type-config: no types
    assertNull(TypeManager.createTypeManager(null, null).getElementDef(NS, "page"));
  }

  private static TypeConfigType typeConfig(String entries) throws Exception
  {
    String doc = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><type-config>" +
                 "<type-definitions>" + entries + "</type-definitions></type-config></mds-config>";
    JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
    Object root = ctx.createUnmarshaller().unmarshal(new StringReader(doc));
    return ((MdsConfigType)((JAXBElement<?>)root).getValue()).getTypeConfig();
  }

  private static QualifiedName qn(String name)
  {
    return QualifiedName.getQualifiedName(NS, name);
  }

  private static XmlKey key(QualifiedName attr, String... names)
  {
    List<QualifiedName> path = new ArrayList<QualifiedName>();
    for (String name : names)
      path.add(qn(name));
    return attr == null ? ImmutableXmlKey.createElementKey(path)
                        : ImmutableXmlKey.createAttributeKey(path, attr);
  }

  private static List<RelationshipDef> defs(DependencyFilter... filters)
  {
    RelationshipDefs defs = sTypes.getRelationshipDefProvider().getRelationshipDefs(filters);
    List<RelationshipDef> list = new ArrayList<RelationshipDef>();
    while (defs.hasNext())
      list.add(defs.next());
    return list;
  }

  private static ConfigId id(Element elem, XmlKey key, TypeManager types)
  {
    return UniqueIdEvaluator.getIdentifier(
      IdRequest.getIdRequestObjectForDOM(elem, null, types, null, key));
  }
}
