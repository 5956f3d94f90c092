/*
 * Checks how DependencyParser extracts typed dependencies and the MDS GUID from a base document,
 * comparing each result with expected strings. A TypeManager built once from a type-config naming
 * deps.xsd supplies the grammar. parse() drives the parser either as a SAX handler or, through
 * getParserForXDB, over a namespace-aware DOM document, and applies an optional Filter between
 * creating and running it. show() renders each dependency as one string, so SAX and DOM results
 * compare as plain lists. One test also writes the dependencies into an in-memory H2 schema and
 * reads the rows back.
 */
package oracle.mds.internal.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import oracle.mds.core.MDSReference;
import oracle.mds.core.MOReference;
import oracle.mds.internal.config.jaxb.MdsConfigType;
import oracle.mds.internal.config.jaxb.ObjectFactory;
import oracle.mds.internal.persistence.db.DBDependency;
import oracle.mds.internal.persistence.db.xdb.XDBDocParser;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.LocalReference;
import oracle.mds.type.TypeManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Typed dependencies and the GUID of a base document read by SAX or from a DOM
 * document, with the child, parent and role filters (types in deps.xsd).
 */
public class DependencyParserTest
{
  /**
   * Covers each reference form: an absolute reference with a local part, a bare local id, a
   * document alone, GUID owners with and without a local part, and an element without id.
   */
  private static final String PAGE =
    "<?oracle.mds.mdsguid G-PAGE ?>" +
    "<d:page xmlns:d='urn:test:deps' id='p'>" +
    "<d:item id='i1' uses='/a/c.xml#x1' owner='G77#loc'/>" +
    "<d:item id='i2' uses='x2'/>" +
    "<d:item id='i3' uses='/a/d.xml' owner='G88'/>" +
    "<d:item uses='/a/e.xml#x3'/>" +
    "</d:page>";

  /**
   * The expected show() output for PAGE with no filter, in document order; filter tests pick
   * entries from it by index.
   */
  private static final List<String> ALL = Arrays.asList(
    "i1>/a/c.xml#x1 uses/usedBy",
    "i1>/a/b.xml(G77)#loc ownedBy/owns guid",
    "i2>/a/b.xml#x2 uses/usedBy",
    "i3>/a/d.xml uses/usedBy",
    "i3>/a/b.xml(G88) ownedBy/owns guid",
    "null>/a/e.xml#x3 uses/usedBy");

  /**
   * Shared by every test and built once in readTypes, so each parse uses the same deps.xsd
   * grammar.
   */
  private static TypeManager sTypes;

  @BeforeClass
  public static void readTypes() throws Exception
  {
    // The configuration holds only a type-config, which is all TypeManager needs here; the schema
    // is read from the classpath.
    String cfg = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><type-config>" +
      "<type-definitions><classpath>oracle/mds/internal/dependency/deps.xsd</classpath>" +
      "</type-definitions></type-config></mds-config>";
    JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
    Object root = ctx.createUnmarshaller().unmarshal(new StringReader(cfg));
    sTypes = TypeManager.createTypeManager(
      ((MdsConfigType)((JAXBElement<?>)root).getValue()).getTypeConfig(), null);
  }

  /** A caller parses a base document by SAX and records its dependencies in the repository. */
  @Test
  public void dependenciesOfADocumentGoIntoTheRepository() throws Exception
  {
    // The parser is itself the SAX handler, so it collects dependencies while the SAX parser
    // drives it over the document.
    DependencyParser parser =
      DependencyParser.getParser(DocumentName.create("/a/b.xml"), sTypes, null, true);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Without namespace awareness, SAX reports no namespace URI, so the urn:test:deps elements
    // could not be matched to the deps.xsd types.
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(new ByteArrayInputStream(PAGE.getBytes("UTF-8")), parser);

    assertEquals(ALL, show(parser));
    assertEquals("G-PAGE", parser.getMDSGUID().toString());
    assertTrue(parser.isGuidDocument());
    assertEquals(1, parser.getGUIDPICount());
    assertEquals("page", parser.getRootElementName());

    // A named in-memory H2 database in Oracle mode; it exists only while this connection is open.
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:depparser;MODE=Oracle"))
    {
      // Builds the MDS tables from the schema script before any insert.
      conn.createStatement().execute(
        "RUNSCRIPT FROM 'classpath:/oracle/mds/internal/persistence/db/mds-schema.sql'");
      // 10 is the child document id, and the query below selects on it.
      DBDependency.insertDependencies(10, parser.getTypedDependencies(), conn, null, 1);
      ResultSet rs = conn.createStatement().executeQuery(
        "SELECT DEP_CHILD_LOCALREF, DEP_PARENT_DOCNAME, DEP_PARENT_LOCALREF, DEP_TOPARENT_ROLE," +
        " DEP_GUID_REFERENCE FROM MDS_DEPENDENCIES WHERE DEP_CHILD_DOCID = 10 ORDER BY 1, 2");
      List<String> rows = new ArrayList<String>();
      while (rs.next())
        rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " +
                 rs.getString(4) + " " + rs.getString(5));
      // Rows are sorted by child reference, then parent document name. For i1, for example,
      // "/a/c.xml" sorts before "G77" because '/' comes before 'G'. GUID references store the GUID
      // in DEP_PARENT_DOCNAME and are flagged Y.
      assertEquals(Arrays.asList("null /a/e.xml x3 uses N",
                                 "i1 /a/c.xml x1 uses N",
                                 "i1 G77 loc ownedBy Y",
                                 "i2 /a/b.xml x2 uses N",
                                 "i3 /a/d.xml null uses N",
                                 "i3 G88 null ownedBy Y"), rows);
    }
  }

  /**
   * The XDB parser walks a DOM document to the same result; without a GUID PI it inserts one
   * holding the new GUID, where SAX only makes the GUID.
   */
  @Test
  public void domGivesWhatSaxGives() throws Exception
  {
    // The DOM path must give the same dependencies, GUID, PI count and root name as the SAX path.
    DependencyParser dom = parse(PAGE, false, null);
    assertEquals(ALL, show(dom));
    assertEquals("G-PAGE", dom.getMDSGUID().toString());
    assertEquals(1, dom.getGUIDPICount());
    assertEquals("page", dom.getRootElementName());

    // Cuts everything up to the end of the leading processing instruction, leaving the same page
    // without a GUID PI.
    String noPI = PAGE.substring(PAGE.indexOf("?>") + 2);
    DependencyParser sax = parse(noPI, true, null);
    assertEquals(ALL, show(sax));
    // No PI was read, yet a GUID is still produced for the document.
    assertEquals(0, sax.getGUIDPICount());
    assertTrue(sax.getMDSGUID() != null);

    // On the DOM path the missing PI is written into the document: it becomes the first child,
    // carries the new GUID as its data, and is followed by the document element.
    dom = parse(noPI, false, null);
    assertEquals(1, dom.getGUIDPICount());
    Node first = dom.getDOMDocument().getFirstChild();
    assertEquals("oracle.mds.mdsguid", ((ProcessingInstruction)first).getTarget());
    assertEquals(dom.getMDSGUID().toString(), ((ProcessingInstruction)first).getData());
    assertEquals(dom.getDOMDocument().getDocumentElement(), first.getNextSibling());
  }

  /** Each filter kind, in both modes; the role setters share one filter array. */
  @Test
  public void filtersKeepMatchingDependencies() throws Exception
  {
    // Each filter check runs once by SAX and once from a DOM document.
    for (boolean isSAX : new boolean[] { true, false })
    {
      // Both entries for i1, its uses reference and its owner, are kept.
      assertEquals(ALL.subList(0, 2),
                   show(parse(PAGE, isSAX, filter("child", "i1"))));
      // Only the two ownership dependencies carry the child role owns.
      assertEquals(Arrays.asList(ALL.get(1), ALL.get(4)),
                   show(parse(PAGE, isSAX, filter("childRole", "owns"))));
      // The "none" child role filter set first would match nothing; four uses entries come back
      // because the parent role filter replaced it.
      assertEquals(Arrays.asList(ALL.get(0), ALL.get(2), ALL.get(3), ALL.get(5)),
                   show(parse(PAGE, isSAX, filter("parentRole", "uses"))));
      // A null role array clears the filter, which also drops the earlier "none" child filter, so
      // all six entries return.
      assertEquals(ALL, show(parse(PAGE, isSAX, filter("parentRole", null))));
      // The parent document alone, or with its local reference
      assertEquals(ALL.subList(3, 4), show(parse(PAGE, isSAX, filter("parent", "/a/d.xml"))));
      // With a local part the parent filter matches only that exact reference; x9 matches none.
      assertEquals(ALL.subList(0, 1), show(parse(PAGE, isSAX, filter("parent", "/a/c.xml#x1"))));
      assertEquals(0, show(parse(PAGE, isSAX, filter("parent", "/a/c.xml#x9"))).size());
    }
  }

  /**
   * Values that are no reference, and elements whose id is invalid, give no dependency, and
   * parsing goes on.
   */
  @Test
  public void badReferencesAndIdsAreDropped() throws Exception
  {
    // '/a/#x' and 'a b' are not valid references, and 'bad id' is not a valid id, so only i3
    // yields a dependency.
    String doc = "<page xmlns='urn:test:deps'>" +
      "<item id='i1' uses='/a/#x'/>" +
      "<item id='bad id' uses='/a/c.xml'/>" +
      "<item id='i2' uses='a b'/>" +
      "<item id='i3' uses='/a/c.xml'/>" +
      "</page>";
    for (boolean isSAX : new boolean[] { true, false })
      assertEquals(Arrays.asList("i3>/a/c.xml uses/usedBy"), show(parse(doc, isSAX, null)));
  }

  /**
   * Elements the grammar doesn't allow there give nothing (a declared element below them
   * does); an undeclared root, or a root that assigns no GUID, drops the PI's GUID; a document
   * that is not a base document is not analyzed.
   */
  @Test
  public void elementsOutsideTheGrammar() throws Exception
  {
    // The grammar doesn't allow other here, so its uses value is ignored, while the declared item
    // inside it still counts.
    String doc = "<?oracle.mds.mdsguid G1?><page xmlns='urn:test:deps'>" +
      "<other id='o1' uses='/a/o.xml'><item id='i5' uses='/a/h.xml'/></other></page>";
    for (boolean isSAX : new boolean[] { true, false })
      assertEquals(Arrays.asList("i5>/a/h.xml uses/usedBy"), show(parse(doc, isSAX, null)));

    // replace renames both the start and end tags, which makes the root undeclared. The PI is
    // still counted, but its GUID is dropped and nothing is analyzed.
    DependencyParser undeclared =
      parse(doc.replace("page", "book"), true, null);
    assertEquals(0, show(undeclared).size());
    assertNull(undeclared.getMDSGUID());
    assertFalse(undeclared.isGuidDocument());
    assertEquals(1, undeclared.getGUIDPICount());

    // The list root keeps one dependency but assigns no GUID, so the PI's GUID is dropped.
    DependencyParser list = parse(doc.replace("page", "list"), true, null);
    assertEquals(1, show(list).size());
    assertNull(list.getMDSGUID());

    // A document under mdssys/cust is not a base document, so PAGE yields no dependencies and is
    // not a GUID document.
    DependencyParser cust = DependencyParser.getParser(
      DocumentName.create("/a/mdssys/cust/site/x/b.xml.xml"), sTypes, null, true);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(new ByteArrayInputStream(PAGE.getBytes("UTF-8")), cust);
    assertEquals(0, show(cust).size());
    assertFalse(cust.isGuidDocument());
  }

  /** Sets one filter on a parser before parsing. */
  private interface Filter
  {
    /**
     * Called between creating the parser and parsing, so the filter is in place while dependencies
     * are found.
     */
    void set(DependencyParser parser) throws Exception;
  }

  /**
   * The kind chooses which setter runs: child, parent, childRole, or any other value for the
   * parent role.
   */
  private static Filter filter(final String kind, final String value)
  {
    return new Filter()
    {
      public void set(DependencyParser parser) throws Exception
      {
        // A null value gives a null role array, which the role setters take as no filter.
        String[] roles = (value == null) ? null : new String[] { value };
        if (kind.equals("child"))
          parser.setChildLocalRefFilter(LocalReference.createLocalReference(value));
        else if (kind.equals("parent"))
          parser.setParentRefFilter(MDSReference.create(value));
        else if (kind.equals("childRole"))
          parser.setToChildFilters(roles);
        else
        {
          // The child role filter set first is replaced by the parent role filter
          parser.setToChildFilters(new String[] { "none" });
          parser.setToParentFilters(roles);
        }
      }
    };
  }

  /** Parses /a/b.xml by SAX, or from a namespace-aware DOM document with the XDB parser. */
  private static DependencyParser parse(String doc, boolean isSAX, Filter filter)
    throws Exception
  {
    // Every parse names the document /a/b.xml, so a bare local reference such as x2 resolves into
    // it.
    DocumentName name = DocumentName.create("/a/b.xml");
    ByteArrayInputStream in = new ByteArrayInputStream(doc.getBytes("UTF-8"));
    DependencyParser parser;
    if (isSAX)
    {
      parser = DependencyParser.getParser(name, sTypes, null, true);
      if (filter != null)
        filter.set(parser);
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(in, parser);
    }
    else
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document dom = factory.newDocumentBuilder().parse(in);
      // The XDB parser receives the whole DOM document at creation, and parsing starts only with
      // the explicit parse call below.
      parser = DependencyParser.getParserForXDB(name, dom, sTypes, null);
      if (filter != null)
        filter.set(parser);
      ((XDBDocParser)parser).parse();
    }
    return parser;
  }

  /**
   * Renders each dependency as child id, '>', parent name, the GUID in parentheses if present, '#'
   * and the parent id if present, the to-parent and to-child roles, and "guid" for GUID
   * references.
   */
  private static List<String> show(DependencyParser parser)
  {
    List<String> shown = new ArrayList<String>();
    for (Dependency dep : parser.getTypedDependencies())
    {
      MOReference parent = dep.getParentDocRef();
      // For example, i1's owner G77#loc gives "i1>/a/b.xml(G77)#loc ownedBy/owns guid".
      shown.add(dep.getChildId() + ">" + parent.getName() +
                (parent.getGUID() == null ? "" : "(" + parent.getGUID() + ")") +
                (dep.getParentId() == null ? "" : "#" + dep.getParentId()) + " " +
                dep.getToParentRole() + "/" + dep.getToChildRole() +
                (dep.isGuidReference() ? " guid" : ""));
    }
    return shown;
  }
}
