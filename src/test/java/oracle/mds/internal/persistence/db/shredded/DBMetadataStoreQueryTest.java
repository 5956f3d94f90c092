/*
 * Checks that document, element, package, dependency and name listings give the right results from
 * a database metadata store. Each test gets a fresh in-memory H2 database. The schema is loaded
 * into it, and shred and run write the path, component, attribute and dependency rows directly.
 * setUp then builds an MDS instance from a configuration string that points at that database and
 * opens a session. Each test runs queries through QueryFactory on that session and compares the
 * results, flattened to strings by show, with expected lists. shred shares mDocId and mPackages
 * across calls, and a test's extra rows must be committed before its queries run.
 */
package oracle.mds.internal.persistence.db.shredded;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mds.core.IsolationLevel;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MDSSession;
import oracle.mds.core.Predicate;
import oracle.mds.core.SessionOptions;
import oracle.mds.exception.MDSException;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.query.AttributeConditionImpl;
import oracle.mds.internal.query.DocumentQueryImpl;
import oracle.mds.internal.query.ElementConditionImpl;
import oracle.mds.internal.query.ElementQueryImpl;
import oracle.mds.internal.query.MDXConditionImpl;
import oracle.mds.internal.query.MDXNullConditionImpl;
import oracle.mds.internal.query.MOTypeConditionImpl;
import oracle.mds.internal.query.NameConditionImpl;
import oracle.mds.internal.query.PackageQueryImpl;
import oracle.mds.internal.query.QueryFactory;
import oracle.mds.internal.query.ReferenceFromConditionImpl;
import oracle.mds.internal.query.ReferenceToConditionImpl;
import oracle.mds.internal.query.TextConditionImpl;
import oracle.mds.internal.sandbox.SandboxVersionContext;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MetadataStoreFeature;
import oracle.mds.persistence.stores.db.DBMetadataStore;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementResult;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * Listings over a database store, each condition turned into SQL run on the
 * H2 stand-in. The repository's rows are written as a commit would have written them.
 */
public class DBMetadataStoreQueryTest
{
  /**
   * Namespace of the test page documents; nsid stores it as NS_ID 1, matching the MDS_NAMESPACES
   * row written in setUp.
   */
  private static final String NS = "urn:test:q";

  @Rule
  public TestName mName = new TestName();

  private Connection mConn;
  /**
   * Last document id handed out; shred pre-increments it. So setUp's documents get 1 to 5 in
   * order: /a/b.xml, /a/c.xml, /a/sub/d.xml, the MDX document, /o/e.xml. The dependency rows use
   * ids 1 and 3, and conditionKinds' extra rows use 2.
   */
  private int mDocId;
  /**
   * Package full path to its PATH_DOCID, counted up from 100 so it cannot meet a document id:
   * after setUp "/a" is 100, "/a/sub" 101, "/a/mdssys" 102, "/a/mdssys/mdx" 103, "/o" 104.
   */
  private final Map<String, Integer> mPackages = new HashMap<String, Integer>();
  private MDSSession mSession;
  /**
   * Kept so that sandboxPassExcludesPackages can build a second instance with only the store class
   * swapped.
   */
  private String mConfig;

  /** A database store that keeps versions, so that a query also runs a sandbox pass on it. */
  public static class VersionedStore extends DBMetadataStore
  {
    public VersionedStore(Map props) throws MDSException
    {
      super(props);
    }

    /**
     * Adds VERSIONING to whatever features the base store reports, leaving every other answer to
     * it.
     */
    public boolean hasFeature(MetadataStoreFeature feature)
    {
      return feature == MetadataStoreFeature.VERSIONING || super.hasFeature(feature);
    }
  }

  @Before
  public void setUp() throws Exception
  {
    // The database name carries the test method, so tests never share data. DB_CLOSE_DELAY=-1
    // keeps the database alive while the store opens its own connections to the same URL.
    // DEFAULT_NULL_ORDERING=HIGH makes a missing value sort as the largest, which is what
    // elementListings sees.
    String url = "jdbc:h2:mem:dbq_" + mName.getMethodName() +
      ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
    mConn = DriverManager.getConnection(url, "sa", "");
    run("RUNSCRIPT FROM 'classpath:/oracle/mds/internal/persistence/db/mds-schema.sql'");
    run("INSERT INTO MDS_PARTITIONS(PARTITION_ID, PARTITION_NAME) VALUES (1, 'p1')");
    // Namespace ids 1 and 2 are the ones nsid returns; a row with no namespace uses 0.
    run("INSERT INTO MDS_NAMESPACES VALUES (1, 1, '" + NS + "'), (1, 2, '" +
        Predicate.MDS_NAMESPACE + "')");
    shred("/a/b.xml", "g-b", "<page xmlns='" + NS + "' id='p'><field id='f1' label='One' " +
          "size='10'> hello </field><field id='f2' label='two' size='5'/>" +
          "<field id='f3' label='Three'/></page>");
    shred("/a/c.xml", "g-c", "<page xmlns='" + NS + "' id='c'><field id='x1' label='Target' " +
          "size='7'>world</field></page>");
    shred("/a/sub/d.xml", null, "<page xmlns='" + NS + "'><field id='d1' size='20'/></page>");
    shred("/a/mdssys/mdx/b.xml.xml", null, "<mdx xmlns:m='" + Predicate.MDS_NAMESPACE +
          "'><m:customizationAllowed>false</m:customizationAllowed></mdx>");
    // No namespace here, so its components and attributes get NS_ID 0, and the MO type conditions
    // match it with a null or empty namespace.
    shred("/o/e.xml", null, "<note label='One'>world</note>");
    // /a/b.xml#f3 uses /a/c.xml#x1; /a/sub/d.xml#d1 uses /a/b.xml, named by its GUID
    run("INSERT INTO MDS_DEPENDENCIES(DEP_PARTITION_ID, DEP_CHILD_DOCID, DEP_CHILD_LOCALREF," +
        " DEP_PARENT_DOCNAME, DEP_PARENT_LOCALREF, DEP_TOPARENT_ROLE, DEP_TOCHILD_ROLE," +
        " DEP_GUID_REFERENCE, DEP_LOW_CN) VALUES (1, 1, 'f3', '/a/c.xml', 'x1', 'uses', " +
        "'usedBy', 'N', 1), (1, 3, 'd1', 'g-b', NULL, 'uses', 'usedBy', 'Y', 1)");
    // The store reads through its own connections, so the rows are committed before the instance
    // is created.
    mConn.commit();
    // Every path under "/" goes to the one database store on the same URL and partition 'p1'.
    mConfig = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><persistence-config>" +
      "<metadata-namespaces><namespace path='/' metadata-store-usage='db'/>" +
      "</metadata-namespaces><metadata-store-usages><metadata-store-usage id='db'>" +
      "<metadata-store class-name='" + DBMetadataStore.class.getName() + "'>" +
      "<property name='jdbc-url' value='" + url + "'/>" +
      "<property name='jdbc-userid' value='sa'/><property name='jdbc-password' value=''/>" +
      "<property name='partition-name' value='p1'/>" +
      "<property name='external-change-detection' value='false'/>" +
      "</metadata-store></metadata-store-usage></metadata-store-usages>" +
      "</persistence-config></mds-config>";
    MDSInstance mds = MDSInstance.createInstance(
      new ByteArrayInputStream(mConfig.getBytes(StandardCharsets.UTF_8)));
    mSession = mds.createSession(
      new SessionOptions(IsolationLevel.READ_COMMITTED, null, null), null);
  }

  @After
  public void tearDown() throws Exception
  {
    // With DB_CLOSE_DELAY=-1, closing the connection alone would leave the named database in
    // memory, so its objects are dropped first.
    run("DROP ALL OBJECTS");
    mConn.close();
  }

  /**
   * Binds fill the statement's placeholders in order from position 1. It is also used for
   * statements without placeholders, such as RUNSCRIPT and DROP.
   */
  private void run(String sql, Object... binds) throws Exception
  {
    PreparedStatement ps = mConn.prepareStatement(sql);
    for (int i = 0; i < binds.length; i++)
    {
      ps.setObject(i + 1, binds[i]);
    }
    ps.executeUpdate();
    ps.close();
  }

  /**
   * Writes a document's rows: a path (with a row for each package not written yet), a component
   * per element in document order (its depth as COMP_LEVEL, its id attribute as COMP_ID, its
   * text as COMP_VALUE) and an attribute row per attribute; namespace URIs are NS_IDs 1 and 2,
   * none is 0.
   */
  private void shred(String path, String guid, String xml) throws Exception
  {
    // owner starts null, so a top-level package, or a document directly under "/", gets a null
    // PATH_OWNER_DOCID. Each later package and the document are owned by the package just before
    // them.
    Object owner = null;
    int slash = 0;
    // Each '/' after the first character ends one package prefix. For "/a/sub/d.xml" the slashes
    // at 2 and 6 give "/a" and "/a/sub". For "/r.xml" the loop finds none, so no package row is
    // written.
    while ((slash = path.indexOf('/', slash + 1)) > 0)
    {
      String pkg = path.substring(0, slash);
      if (!mPackages.containsKey(pkg))
      {
        mPackages.put(pkg, 100 + mPackages.size());
        run("INSERT INTO MDS_PATHS(PATH_PARTITION_ID, PATH_DOCID, PATH_NAME, PATH_FULLNAME," +
            " PATH_TYPE, PATH_OWNER_DOCID, PATH_LOW_CN) VALUES (1, ?, ?, ?, 'PACKAGE', ?, 1)",
            mPackages.get(pkg), pkg.substring(pkg.lastIndexOf('/') + 1), pkg, owner);
      }
      owner = mPackages.get(pkg);
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
      xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    // PATH_CONTENTID is set to the same value as the document id.
    int docId = ++mDocId;
    run("INSERT INTO MDS_PATHS(PATH_PARTITION_ID, PATH_DOCID, PATH_NAME, PATH_FULLNAME," +
        " PATH_TYPE, PATH_GUID, PATH_CONTENTID, PATH_OWNER_DOCID, PATH_LOW_CN," +
        " PATH_DOC_ELEM_NSURI, PATH_DOC_ELEM_NAME) VALUES (1, ?, ?, ?, 'DOCUMENT', ?, ?, ?, 1," +
        " ?, ?)", docId, path.substring(path.lastIndexOf('/') + 1), path, guid, docId, owner,
        root.getNamespaceURI(), root.getLocalName());
    // The wildcard lookup returns every descendant in document order but not the root. So seq 0 is
    // the root, seq n is item n-1, and the loop runs to the list's length inclusive.
    NodeList all = root.getElementsByTagNameNS("*", "*");
    for (int seq = 0; seq <= all.getLength(); seq++)
    {
      Element e = (seq == 0) ? root : (Element) all.item(seq - 1);
      // Stays null when the element has no text child. Several text children are joined, and
      // whitespace is kept, so f1's value is " hello ".
      String text = null;
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      {
        if (c.getNodeType() == Node.TEXT_NODE)
        {
          text = (text == null ? "" : text) + c.getNodeValue();
        }
      }
      // Counts parent steps up to the root: the root is level 0 and each field is level 1.
      int level = 0;
      for (Node p = e; p != root; p = p.getParentNode())
      {
        level++;
      }
      run("INSERT INTO MDS_COMPONENTS VALUES (1, ?, ?, ?, ?, ?, ?, ?)", docId, seq, level,
          e.hasAttribute("id") ? e.getAttribute("id") : null, e.getLocalName(),
          nsid(e.getNamespaceURI()), text == null ? null :
          ShreddedReposAccess.addEscapeSequences(text, false));
      NamedNodeMap atts = e.getAttributes();
      for (int i = 0; i < atts.getLength(); i++)
      {
        Attr att = (Attr) atts.item(i);
        // Namespace declarations such as xmlns:m get no row. Because the sequence is the index in
        // the attribute map, a skipped declaration leaves a gap in the numbers.
        if (!"http://www.w3.org/2000/xmlns/".equals(att.getNamespaceURI()))
        {
          // Values are stored through addEscapeSequences. The last column is 'N' here; the 'Y' row
          // in conditionKinds keeps its value in MDS_LARGE_ATTRIBUTES instead.
          run("INSERT INTO MDS_ATTRIBUTES VALUES (1, ?, ?, ?, ?, ?, ?, 'N')", docId, seq, i,
              att.getLocalName(), nsid(att.getNamespaceURI()),
              ShreddedReposAccess.addEscapeSequences(att.getValue(), true));
        }
      }
    }
  }

  private static int nsid(String uri)
  {
    // null gives 0, NS gives 1, and any other URI gives 2; only the MDS namespace reaches that
    // last case here.
    return (uri == null) ? 0 : NS.equals(uri) ? 1 : 2;
  }

  /**
   * Each result becomes its toString, followed by a space and the role when it has one, e.g.
   * "/a/b.xml#f3 <field> usedBy".
   */
  private static List<String> show(Iterator<?> it)
  {
    List<String> shown = new ArrayList<String>();
    while (it.hasNext())
    {
      Object r = it.next();
      String s = r.toString();
      if (r instanceof QueryResult && ((QueryResult) r).getRole() != null)
      {
        s += " " + ((QueryResult) r).getRole();
      }
      shown.add(s);
    }
    return shown;
  }

  private List<String> docs(Condition c)
  {
    return show(QueryFactory.createDocumentQuery(mSession, c).execute());
  }

  private List<String> elems(Condition c)
  {
    return show(QueryFactory.createElementQuery(mSession, c).execute());
  }

  private static AttributeConditionImpl attr(String name, String op, String value)
  {
    return new AttributeConditionImpl(null, name, op, value);
  }

  private static List<String> list(String... items)
  {
    return Arrays.asList(items);
  }

  /** A caller runs each listing once over the database store. */
  @Test
  public void callerRunsEachListing() throws Exception
  {
    // Documents: a name condition AND an attribute condition; /o/e.xml has the label too
    assertEquals(list("/a/b.xml"), docs(new NameConditionImpl("/a", "%", true, null)
                                        .and(attr("label", "=", "One"))));

    // Elements of /a with a numeric size of at least 7, the size retrieved, ordered by label
    ElementQueryImpl eq = QueryFactory.createElementQuery(mSession,
      new NameConditionImpl("/a", null, true, null).and(new ElementConditionImpl(NS, "field",
        new AttributeConditionImpl("", "size", ">=", Integer.valueOf(7)))));
    QueryItem label = new QueryItem(null, "label");
    QueryItem size = new QueryItem("", "size");
    eq.addOrderBy(label, false);
    eq.addRetrievedAttribute(size);
    List<String> out = new ArrayList<String>();
    for (Iterator<ElementResult> it = eq.execute(); it.hasNext();)
    {
      ElementResult r = it.next();
      out.add(r + " " + r.getValue(label) + " " + r.getValue(size));
    }
    // Through execute the labels come in descending order, "Target" before "One", and d1's missing
    // label comes last. The raw connection query in elementListings puts a missing value first.
    assertEquals(list("/a/c.xml#x1 <field> Target 7", "/a/b.xml#f1 <field> One 10",
                      "/a/sub/d.xml#d1 <field> null 20"), out);

    // Package contents, with the MDX value of a retrieved property
    PackageQueryImpl pq = QueryFactory.createPackageQuery(mSession,
      new NameConditionImpl("/a", "%", false, null));
    // The iterator's first result is /a/b.xml, whose MDX document holds "false". next() consumes
    // it, so show lists only the remaining contents of /a, which do not include its mdssys
    // package.
    pq.addRetrievedPredicate(Predicate.CUSTOMIZATIONALLOWED);
    Iterator<QueryResult> pit = pq.execute();
    assertEquals(list("false"), pit.next().getPredicateValues(Predicate.CUSTOMIZATIONALLOWED));
    assertEquals(list("/a/c.xml", "/a/sub"), show(pit));

    // Dependencies: the elements referencing /a/c.xml#x1, with the role
    assertEquals(list("/a/b.xml#f3 <field> usedBy"), show(QueryFactory.createDependencyQuery(
      mSession, new ReferenceToConditionImpl(MDSReference.create("/a/c.xml#x1"), null, false))
      .execute()));

    // Names, by a query made on the instance rather than a session
    assertEquals(list("/a/b.xml", "/a/c.xml", "/a/sub/d.xml", "/o/e.xml"), show(
      QueryFactory.createNameQuery(mSession.getMDSInstance(),
                                   new NameConditionImpl("/", "%.xml", true, null))
      .execute()));
  }

  /**
   * Each condition kind's SQL in a document listing: attribute comparisons (case-insensitive,
   * numeric, LIKE reaching a long value, IN, ORed attributes in one EXISTS), text, MO type,
   * MDX, element with text and attribute on that element, references, an exact root name.
   */
  @Test
  public void conditionKinds() throws Exception
  {
    // An extra attribute row on document 2 (/a/c.xml), component 1 (x1), sequence 9: named note,
    // no namespace, a null value and flag 'Y'.
    run("INSERT INTO MDS_ATTRIBUTES VALUES (1, 2, 1, 9, 'note', 0, NULL, 'Y')");
    // The long value is 1200 'z' characters then "END": new char[1200] is all '\0', which replace
    // turns into 'z'. LIKE '%END' reaches it; SHORTLIKE, in the next assertion, finds nothing.
    run("INSERT INTO MDS_LARGE_ATTRIBUTES VALUES (1, 2, 1, 9, ?)",
        new String(new char[1200]).replace('\0', 'z') + "END");
    // Sits directly under "/", so it has no package row and gets document id 6.
    shred("/r.xml", null, "<root/>");
    mConn.commit();
    // ~= ignores case: "TWO" finds f2's "two".
    assertEquals(list("/a/b.xml"), docs(attr("label", "~=", "TWO")));
    // Numeric: "10" and "20" are below "6.5" as strings
    assertEquals(list("/a/b.xml"), docs(new AttributeConditionImpl(null, "size", "<", 6.5)));
    assertEquals(list("/a/c.xml"), docs(attr("note", "LIKE", "%END")));
    assertEquals(list(), docs(attr("note", "SHORTLIKE", "%END")));
    // The IN list matches "Target" in /a/c.xml and "two" in /a/b.xml.
    assertEquals(list("/a/b.xml", "/a/c.xml"), docs(new AttributeConditionImpl(null, "label",
      new String[] { "Target", "two" })));
    List<String> sql = new ArrayList<String>();
    // The logger's level is saved and restored, and the handler removed, so the capture does not
    // reach later queries.
    Level level = Logger.getLogger("oracle.mds").getLevel();
    Handler h = capture(sql);
    // "t_o" finds "two" ignoring case and "_arget" finds "Target", while no size equals "99".
    assertEquals(list("/a/b.xml", "/a/c.xml"), docs(attr("label", "~SHORTLIKE", "t_o")
      .or(attr("label", "LIKE", "_arget").or(attr("size", "=", "99")))));
    Logger.getLogger("oracle.mds").removeHandler(h);
    Logger.getLogger("oracle.mds").setLevel(level);
    // Splitting on the table name yields one more piece than it has occurrences. A count of 1 in
    // the first logged statement shows the three ORed attribute conditions share one subquery.
    assertEquals(1, sql.get(0).split("FROM MDS_ATTRIBUTES").length - 1);
    assertEquals(list("/a/b.xml"), docs(new TextConditionImpl("hello")));
    assertEquals(list("/o/e.xml"), docs(new MOTypeConditionImpl(null, "note")));
    // The two assertions differ only in the third argument. With true, "FALSE" finds /a/b.xml's
    // stored "false"; with false it finds nothing.
    assertEquals(list("/a/b.xml"), docs(new MDXConditionImpl(Predicate.CUSTOMIZATIONALLOWED,
                                                             "FALSE", true)));
    assertEquals(list(), docs(new MDXConditionImpl(Predicate.CUSTOMIZATIONALLOWED,
                                                   "FALSE", false)));
    // Every document without the property: /a/b.xml has it, and the MDX document itself is not
    // listed.
    assertEquals(list("/a/c.xml", "/a/sub/d.xml", "/o/e.xml", "/r.xml"),
                 docs(new MDXNullConditionImpl(Predicate.CUSTOMIZATIONALLOWED)));
    // Text "hello" is on f1, whose label is One, not Three. So the condition fails here and
    // succeeds in the next assertion.
    assertEquals(list(), docs(new ElementConditionImpl(NS, "field",
      new TextConditionImpl("hello").and(attr("label", "=", "Three")))));
    assertEquals(list("/a/b.xml"), docs(new ElementConditionImpl(NS, "field",
      new TextConditionImpl("hello").and(attr("label", "=", "One")))));
    assertEquals(list("/a/b.xml#f3 usedBy"),
                 docs(new ReferenceToConditionImpl(MDSReference.create("/a/c.xml"), null, false)));
    assertEquals(list(), docs(new ReferenceToConditionImpl(MDSReference.create("/a/c.xml"),
                                                           new String[] { "owns" }, false)));
    // The dependency row names its parent by GUID 'g-b', and it resolves to /a/b.xml through
    // PATH_GUID; the role shown is "uses".
    assertEquals(list("/a/b.xml uses"), docs(new ReferenceFromConditionImpl(
      MDSReference.create("/a/sub/d.xml"), new String[] { "uses" }, true)));
    // A non-recursive name condition with an exact name under "/".
    assertEquals(list("/r.xml"), docs(new NameConditionImpl("/", "r.xml", false, null)));
  }

  /**
   * In an element listing each element is tested itself: the MO type holds for the root only;
   * two ORed reference-from conditions give the referenced elements (the root for a whole
   * document); the rows come in the SQL's order (descending, a missing value first).
   */
  @Test
  public void elementListings() throws Exception
  {
    // "T%" matches Target and Three; excluding Target leaves f3.
    assertEquals(list("/a/b.xml#f3 <field>"), elems(attr("label", "LIKE", "T%")
                                                    .and(attr("label", "<>", "Target"))));
    assertEquals(list("/o/e.xml <note>"), elems(new MOTypeConditionImpl("", "note")));
    // The page root has no size attribute, and the MO type holds only for roots, so nothing
    // matches.
    assertEquals(list(), elems(new MOTypeConditionImpl(NS, "page").and(attr("size", "=", "7"))));
    // d.xml's reference has no local ref, so it gives /a/b.xml's root #p; f3's reference gives
    // /a/c.xml#x1.
    assertEquals(list("/a/b.xml#p <page> uses", "/a/c.xml#x1 <field> uses"),
      show(QueryFactory.createDependencyQuery(mSession, new ReferenceFromConditionImpl(
        MDSReference.create("/a/sub/d.xml"), null, true).or(new ReferenceFromConditionImpl(
        MDSReference.create("/a/b.xml#f3"), null, true))).execute()));

    ElementQueryImpl q = QueryFactory.createElementQuery(mSession, attr("size", ">", "0"));
    QueryItem label = new QueryItem(null, "label");
    q.addRetrievedAttribute(label);
    q.addOrderBy(label, false);
    // Bypasses execute: it takes the store serving /a/b.xml and runs the query on its connection,
    // so the rows come straight from the SQL.
    DBMetadataStore store = (DBMetadataStore) ((InternalPManager) mSession.getMDSInstance()
      .getPersistenceManager()).getMetadataStore(DocumentName.create("/a/b.xml"));
    QueryIterator rows = ((ShreddedDBMSConnection) store.getConnection()).executeQuery(q);
    List<String> out = new ArrayList<String>();
    for (QueryResult r : rows.fetch(10))
    {
      out.add(r + " " + ((ElementResult) r).getValue(label));
    }
    // Descending with nulls as largest: d1's missing label is first, then "two" > "Target" >
    // "One", since lowercase letters sort after uppercase.
    assertEquals(list("/a/sub/d.xml#d1 <field> null", "/a/b.xml#f2 <field> two",
                      "/a/c.xml#x1 <field> Target", "/a/b.xml#f1 <field> One"), out);
    // The first fetch of up to 10 took all four rows, so the next is empty.
    assertEquals(list(), rows.fetch(10));
  }

  /** A retrieved attribute's value comes back without the entity references it is kept with. */
  @Test
  public void retrievedValueIsDecoded() throws Exception
  {
    // The parser turns a&lt;b into "a<b", and shred stores it escaped. LIKE "a<%" must still
    // match, and the retrieved value comes back decoded.
    shred("/a/m.xml", null, "<page xmlns='" + NS + "'><field id='m1' label='a&lt;b'/></page>");
    mConn.commit();
    ElementQueryImpl q = QueryFactory.createElementQuery(mSession, attr("label", "LIKE", "a<%"));
    QueryItem label = new QueryItem(null, "label");
    q.addRetrievedAttribute(label);
    assertEquals("a<b", q.execute().next().getValue(label));
  }

  /** A document listing retrieves the document's own MDX property, not an entry's of that name. */
  @Test
  public void retrievedPropertyIsTheDocumentsOwn() throws Exception
  {
    shred("/s/apple.xml", null, "<page xmlns='" + NS + "'><field id='i1'/></page>");
    // The MDX document sets "true" for the document and "false" for the entry i1. Only the
    // document's own value may be returned.
    shred("/s/mdssys/mdx/apple.xml.xml", null, "<mdx xmlns:m='" + Predicate.MDS_NAMESPACE +
          "'><m:customizationAllowed>true</m:customizationAllowed><e ref='i1'>" +
          "<m:customizationAllowed>false</m:customizationAllowed></e></mdx>");
    mConn.commit();
    DocumentQueryImpl q = QueryFactory.createDocumentQuery(mSession,
      new NameConditionImpl("/s", "%", false, null));
    q.addRetrievedPredicate(Predicate.CUSTOMIZATIONALLOWED);
    assertEquals(list("true"),
                 q.execute().next().getPredicateValues(Predicate.CUSTOMIZATIONALLOWED));
  }

  /** In the sandbox pass an excluded package is matched against the sandbox's paths. */
  @Test
  public void sandboxPassExcludesPackages() throws Exception
  {
    // Sandbox documents live under /mdssys/sandbox/sb; in the sandbox session they appear as
    // /a/x/s.xml and /a/t.xml.
    shred("/mdssys/sandbox/sb/a/x/s.xml", null, "<note/>");
    shred("/mdssys/sandbox/sb/a/t.xml", null, "<note/>");
    mConn.commit();
    // Same configuration with VersionedStore as the store class, so that the query also runs the
    // sandbox pass.
    MDSInstance mds = MDSInstance.createInstance(new ByteArrayInputStream(
      mConfig.replace(DBMetadataStore.class.getName(), VersionedStore.class.getName())
      .getBytes(StandardCharsets.UTF_8)));
    MDSSession sandbox = mds.createSession(new SessionOptions(IsolationLevel.READ_COMMITTED,
      null, null), Map.of(MDSSession.VERSION_CONTEXT, new SandboxVersionContext("sb", "/")));
    // The sandbox's /a/t.xml comes first, followed by the base documents. /a/x/s.xml and /o/e.xml
    // are left out because their packages are excluded.
    assertEquals(list("/a/t.xml", "/a/b.xml", "/a/c.xml", "/a/sub/d.xml"),
                 show(QueryFactory.createDocumentQuery(sandbox,
                   new NameConditionImpl(list("/a/x", "/o"), null)).execute()));
  }

  /**
   * Level ALL lets every message through, and the handler records only the message text. The
   * caller must remove it and restore the level.
   */
  private static Handler capture(final List<String> sql)
  {
    Handler h = new Handler()
    {
      public void publish(LogRecord r)
      {
        sql.add(r.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    Logger log = Logger.getLogger("oracle.mds");
    log.setLevel(Level.ALL);
    log.addHandler(h);
    return h;
  }
}
