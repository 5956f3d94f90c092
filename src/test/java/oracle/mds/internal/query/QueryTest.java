/*
 * Checks the same listings against two file metadata stores in a temporary folder, whose documents
 * are searched in memory. setUp writes the documents, an MDX and a customization document, and an
 * XSD whose uses attribute is declared as a relationship. It then builds an instance that routes
 * "/" to store s and "/o" to store o. Dependencies therefore come from document content, not from
 * rows. Tests run queries through QueryFactory and compare strings from show, and they also cover
 * two-item ordering, batch sizes, document types and the error keys.
 */
package oracle.mds.internal.query;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.mds.core.IsolationLevel;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MDSSession;
import oracle.mds.core.Predicate;
import oracle.mds.core.SessionOptions;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.persistence.stores.file.FileMetadataStore;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementResult;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Listings over file stores, the documents searched in memory.
 */
public class QueryTest
{
  private static final String NS = "urn:test:q";

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private MDSSession mSession;

  @Before
  public void setUp() throws Exception
  {
    // The relationship annotation on uses, with roles uses and usedBy, is what makes the uses
    // attributes below show up in dependency listings.
    write("q.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " +
          "xmlns:mds='http://xmlns.oracle.com/mds' targetNamespace='" + NS +
          "' xmlns:q='" + NS + "' elementFormDefault='qualified'>" +
          "<xs:element name='page'><xs:complexType><xs:sequence>" +
          "<xs:element ref='q:field' maxOccurs='unbounded'/></xs:sequence>" +
          "<xs:attribute name='id' type='xs:ID'/></xs:complexType></xs:element>" +
          "<xs:element name='field'><xs:complexType mixed='true'>" +
          "<xs:attribute name='id' type='xs:ID'/><xs:attribute name='label'/>" +
          "<xs:attribute name='size'/><xs:attribute name='uses'><xs:annotation><xs:appinfo>" +
          "<mds:relationship toParentRole='uses' toChildRole='usedBy'/>" +
          "</xs:appinfo></xs:annotation></xs:attribute></xs:complexType></xs:element>" +
          "</xs:schema>");
    // Files under folder s are store s's documents, so s/a/b.xml is /a/b.xml.
    write("s/a/b.xml", "<page xmlns='" + NS + "' id='p'><field id='f1' label='One' size='10'>" +
          " hello </field><field id='f2' label='two' size='5'/>" +
          "<field id='f3' label='Three' uses='/a/c.xml#x1'/></page>");
    write("s/a/c.xml", "<page xmlns='" + NS + "' id='c'><field id='x1' label='Target' size='7'>" +
          "world</field></page>");
    // This reference names the whole document, without a fragment.
    write("s/a/sub/d.xml", "<page xmlns='" + NS + "'><field id='d1' size='20' uses='/a/b.xml'/>" +
          "</page>");
    // The document-level value is "false", while entry f1 has "true".
    write("s/a/mdssys/mdx/b.xml.xml", "<mdx xmlns:m='http://xmlns.oracle.com/mds'>" +
          "<m:customizationAllowed>false</m:customizationAllowed>" +
          "<e ref='f1'><m:customizationAllowed>true</m:customizationAllowed></e></mdx>");
    // Listed only after setAllDocumentTypes(true).
    write("s/a/mdssys/cust/site/s1/b.xml.xml", "<customization/>");
    // Store o's folder is o, and the document's path is /o/e.xml, hence o/o/e.xml.
    write("o/o/e.xml", "<note label='One'>world</note>");
    String cfg = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><persistence-config>" +
      "<metadata-namespaces><namespace path='/' metadata-store-usage='s'/>" +
      "<namespace path='/o' metadata-store-usage='o'/></metadata-namespaces>" +
      "<metadata-store-usages>" + usage("s") + usage("o") +
      "</metadata-store-usages></persistence-config>" +
      "<type-config><type-definitions><file>" + new File(mTmp.getRoot(), "q.xsd") +
      "</file></type-definitions></type-config></mds-config>";
    MDSInstance mds = MDSInstance.createInstance(
      new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)));
    mSession = mds.createSession(
      new SessionOptions(IsolationLevel.READ_COMMITTED, null, null), null);
  }

  /**
   * Creates missing folders. It is also called after setUp, when orderingBatchesAndDocumentTypes
   * adds a document.
   */
  private void write(String name, String content) throws Exception
  {
    File f = new File(mTmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A file store rooted at the temporary folder's subfolder named by id.
   */
  private String usage(String id)
  {
    return "<metadata-store-usage id='" + id + "'><metadata-store class-name='" +
      FileMetadataStore.class.getName() + "'><property name='metadata-path' value='" +
      new File(mTmp.getRoot(), id) + "'/></metadata-store></metadata-store-usage>";
  }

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

  /** A caller runs each listing once over the two file stores. */
  @Test
  public void callerRunsEachListing() throws Exception
  {
    // Documents: a name condition AND an attribute condition; /o/e.xml has the label too
    assertEquals(list("/a/b.xml"), docs(new NameConditionImpl("/a", "%", true, null)
                                        .and(attr("label", "=", "One"))));

    // Elements of /a with a numeric size of at least 7, the label retrieved, ordered by it
    // descending (a missing label last)
    ElementQueryImpl eq = QueryFactory.createElementQuery(mSession,
      new NameConditionImpl("/a", null, true, null).and(new ElementConditionImpl(NS, "field",
        new AttributeConditionImpl("", "size", ">=", Integer.valueOf(7)))));
    QueryItem label = new QueryItem(null, "label");
    eq.addOrderBy(label, false);
    eq.addRetrievedAttribute(new QueryItem("", "size"));
    List<String> out = new ArrayList<String>();
    for (Iterator<ElementResult> it = eq.execute(); it.hasNext();)
    {
      ElementResult r = it.next();
      out.add(r + " " + r.getValue(label) + " " + r.getValue(new QueryItem("", "size")));
    }
    // Labels in descending order, "Target" then "One", with d1's missing label last.
    assertEquals(list("/a/c.xml#x1 <field> Target 7", "/a/b.xml#f1 <field> One 10",
                      "/a/sub/d.xml#d1 <field> null 20"), out);

    // Package contents: the documents of /a and its subpackage
    assertEquals(list("/a/b.xml", "/a/c.xml", "/a/sub"), show(QueryFactory.createPackageQuery(
      mSession, new NameConditionImpl("/a", "%", false, null)).execute()));

    // Dependencies: the elements referencing /a/c.xml#x1, with the role
    assertEquals(list("/a/b.xml#f3 <field> usedBy"), show(QueryFactory.createDependencyQuery(
      mSession, new ReferenceToConditionImpl(MDSReference.create("/a/c.xml#x1"), null, false))
      .execute()));

    // Names, made without a session
    assertEquals(list("/a/b.xml", "/a/c.xml", "/a/sub/d.xml", "/o/e.xml"),
                 show(QueryFactory.createNameQuery(mSession.getMDSInstance(),
                   new NameConditionImpl("/", "%.xml", true, null)).execute()));
  }

  /** Each condition kind in a document listing; AND binds inside OR. */
  @Test
  public void conditionKinds() throws Exception
  {
    assertEquals(list("/a/b.xml"), docs(attr("label", "~=", "TWO")));
    // Documents with some label other than "two": /a/b.xml (One, Three), /a/c.xml and /o/e.xml;
    // d.xml has no label.
    assertEquals(list("/a/b.xml", "/a/c.xml", "/o/e.xml"), docs(attr("label", "<>", "two")));
    // "One" < "Ta" holds, but "Target" and "Three" sort after "Ta", since 'h' follows 'a'; so
    // /a/b.xml and /o/e.xml.
    assertEquals(list("/a/b.xml", "/o/e.xml"), docs(attr("label", "<", "Ta")));
    assertEquals(list("/a/b.xml", "/a/c.xml"), docs(attr("label", "LIKE", "T%")));
    assertEquals(list("/a/b.xml", "/a/c.xml"), docs(attr("label", "~SHORTLIKE", "t_o")
      .or(attr("label", "LIKE", "_arget"))));
    // /a/b.xml has "two" and matches the name; /a/c.xml has "Target" and the text "world";
    // /o/e.xml has neither label.
    assertEquals(list("/a/b.xml", "/a/c.xml"), docs(new AttributeConditionImpl(null, "label",
      new String[] { "Target", "two" }).and(new NameConditionImpl("/a/", "b.xml", false, null)
      .or(new TextConditionImpl("world")))));
    // Only f2's size 5 is below 6.5; 7, 10 and 20 are not.
    assertEquals(list("/a/b.xml"), docs(new AttributeConditionImpl(null, "size", "<", 6.5)));
    assertEquals(list("/a/b.xml"), docs(new TextConditionImpl("hello")));
    assertEquals(list("/o/e.xml"), docs(new MOTypeConditionImpl(null, "note")));
    assertEquals(list("/o/e.xml"), docs(new NameConditionImpl("/o", "e%", false, null)
                                        .and(new TextConditionImpl("world"))));
    assertEquals(list(), docs(new MOTypeConditionImpl("urn:other", "page")));
    assertEquals(list("/a/b.xml"), docs(new MDXConditionImpl(Predicate.CUSTOMIZATIONALLOWED,
                                                             "FALSE", true)));
    assertEquals(list(), docs(new MDXConditionImpl(Predicate.CUSTOMIZATIONALLOWED,
                                                   "FALSE", false)));
    // Unlike the database test there is no /r.xml here, and /a/b.xml carries the property.
    assertEquals(list("/a/c.xml", "/a/sub/d.xml", "/o/e.xml"),
                 docs(new MDXNullConditionImpl(Predicate.CUSTOMIZATIONALLOWED)));
    // The element's text and attribute must be on the same element
    assertEquals(list(), docs(new ElementConditionImpl(NS, "field",
      new TextConditionImpl("hello").and(attr("label", "=", "Three")))));
    assertEquals(list("/a/b.xml#f3 usedBy"),
                 docs(new ReferenceToConditionImpl(MDSReference.create("/a/c.xml"), null, false)));
    assertEquals(list(), docs(new ReferenceToConditionImpl(MDSReference.create("/a/c.xml"),
                                                           new String[] { "owns" }, false)));
    // d.xml's uses='/a/b.xml' gives /a/b.xml with the role "uses".
    assertEquals(list("/a/b.xml uses"), docs(new ReferenceFromConditionImpl(
      MDSReference.create("/a/sub/d.xml"), new String[] { "uses" }, true)));
  }

  /**
   * In an element listing each element is tested itself: the MO type holds for the root only;
   * a reference-from condition gives the referenced element, the root for a whole document.
   */
  @Test
  public void elementListings() throws Exception
  {
    assertEquals(list("/a/b.xml#f3 <field>"), elems(attr("label", "LIKE", "T%")
                                                    .and(attr("label", "<>", "Target"))));
    assertEquals(list("/o/e.xml <note>"), elems(new MOTypeConditionImpl("", "note")));
    assertEquals(list(), elems(new MOTypeConditionImpl(NS, "page").and(attr("size", "=", "7"))));
    // d.xml's whole-document reference gives the root #p; f3's uses gives /a/c.xml#x1.
    assertEquals(list("/a/b.xml#p <page> uses", "/a/c.xml#x1 <field> uses"),
      show(QueryFactory.createDependencyQuery(mSession, new ReferenceFromConditionImpl(
        MDSReference.create("/a/sub/d.xml"), null, true).or(new ReferenceFromConditionImpl(
        MDSReference.create("/a/b.xml#f3"), null, true))).execute()));
  }

  /**
   * Ordering by two items (a tie of the first broken by the second); a batch of one; customization and MDX documents only when every
   * document type is asked for; the MDX values of a retrieved property.
   */
  @Test
  public void orderingBatchesAndDocumentTypes() throws Exception
  {
    ElementQueryImpl eq = QueryFactory.createElementQuery(mSession, attr("size", ">", "0"));
    // Results are fetched one at a time; the ordering must hold across batches.
    eq.setArraySize(1);
    // Labels ascend: "One" < "Target" < "two", and the missing label comes last. The ties on "One"
    // are broken by size, descending.
    eq.addOrderBy(new QueryItem(null, "label"), true);
    eq.addOrderBy(new QueryItem(null, "size"), false);
    // Written after the query is built; execute still sees it.
    write("s/a/sub/g.xml", "<page xmlns='" + NS + "'><field id='g1' label='One' size='3'/>" +
          "<field id='g2' label='One' size='4'/></page>");
    // Values order as strings, as the database orders them: "4" > "3" > "10"
    assertEquals(list("/a/sub/g.xml#g2 <field>", "/a/sub/g.xml#g1 <field>",
                      "/a/b.xml#f1 <field>", "/a/c.xml#x1 <field>", "/a/b.xml#f2 <field>",
                      "/a/sub/d.xml#d1 <field>"), show(eq.execute()));

    // "%b.xml%" also matches the customization and MDX names under /a/mdssys.
    DocumentQueryImpl dq = QueryFactory.createDocumentQuery(mSession,
      new NameConditionImpl("/a", "%b.xml%", true, null));
    dq.setArraySize(1);
    dq.addRetrievedPredicate(Predicate.CUSTOMIZATIONALLOWED);
    Iterator<QueryResult> it = dq.execute();
    // The document-level "false" is returned, not f1's "true". Without all document types no other
    // result follows.
    assertEquals(list("false"), it.next().getPredicateValues(Predicate.CUSTOMIZATIONALLOWED));
    assertFalse(it.hasNext());
    // The same query runs again, now including the customization and MDX documents.
    dq.setAllDocumentTypes(true);
    assertEquals(list("/a/b.xml", "/a/mdssys/cust/site/s1/b.xml.xml", "/a/mdssys/mdx/b.xml.xml"),
                 show(dq.execute()));
    dq.close();
  }

  /** An array size of zero or less, an unknown comparator, a number compared LIKE. */
  @Test
  public void errors() throws Exception
  {
    DocumentQueryImpl dq = QueryFactory.createDocumentQuery(mSession, attr("a", "=", "b"));
    // Both 0 and -1 must be refused with the same key.
    for (int size : new int[] { 0, -1 })
    {
      try
      {
        dq.setArraySize(size);
        fail();
      }
      catch (MDSRuntimeException e)
      {
        assertEquals(MDSExceptionKey.QAPI_INVALID_ARRAYSIZE, e.getKey());
      }
    }
    for (Object value : new Object[] { "x", 1 })
    {
      try
      {
        // Both cases throw while the condition is being built: an unknown comparator "==", or a
        // number given to LIKE.
        if (value instanceof String)
          attr("a", "==", "x");
        else
          new AttributeConditionImpl(null, "a", "LIKE", 1);
        fail();
      }
      catch (MDSRuntimeException e)
      {
        assertEquals(MDSExceptionKey.QAPI_UNSUPPORTED_OP, e.getKey());
      }
    }
  }
}
