/*
 * Covers the path from configuration to content: MDSInstance.createInstance parses an mds-config
 * string mapping namespaces to file stores, customization classes to paths, types to XSD files and
 * the cache to a size, and sessions on the instance return MetadataObjects. The tests check base
 * reads and MDX lookups, bean MOs, customization layers applied in class order with a translation
 * per layer, owner and change markers kept as DOM user data, cache identity and staleness after a
 * file changes, schema validation and access checks. setUp rewrites the schemas, the bean document
 * and the base page with its MDX before each test; tests then add layer documents before building
 * the instance.
 */
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.mds.cust.CustomizationClass;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.internal.model.TipCustDocBuilder;
import oracle.mds.internal.model.dom.UserDataHandlerImpl;
import oracle.mds.melement.MElement;
import oracle.mds.mopart.CustomizationLayer;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.stores.file.FileMetadataStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.*;

/**
 * The start: an instance made from an mds-config document reads MOs through a session, with the
 * layers of its customization classes and the translation of its locale laid over them.
 */
public class StartTest {

  /** Layer "site": value "s1". */
  public static class SiteCC extends CustomizationClass {
    /**
     * One value, so the site layer always reads documents under mdssys/cust/site/s1.
     */
    public String[] getValue(RestrictedSession sess, MetadataObject mo) {
      return new String[] { "s1" };
    }
    public String getName() {
      return "site";
    }
  }

  /** Layer "user": "u1", then "u2" (which has no document). */
  public static class UserCC extends CustomizationClass {
    public String[] getValue(RestrictedSession sess, MetadataObject mo) {
      // Three values with a null in the middle; layersAndTranslation counts exactly user/u1 and
      // user/u2 among the requested parts, so the null adds no layer there.
      return new String[] { "u1", null, "u2" };
    }
    public String getName() {
      return "user";
    }
  }

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Holds namespace "/"; instanceFromConfig points it at a missing folder to provoke a
   * configuration error.
   */
  private File mStore;
  /**
   * Holds namespace "/o", used to check that names under /o resolve to a separate store.
   */
  private File mOther;

  private static final String NS = "http://example.com/page";

  @Before
  public void setUp() throws Exception {
    mStore = mTmp.newFolder("store");
    mOther = mTmp.newFolder("other");
    write("page.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS +
          "' elementFormDefault='qualified'><xs:element name='page'><xs:complexType><xs:sequence>" +
          "<xs:element name='field' maxOccurs='unbounded'><xs:complexType><xs:simpleContent>" +
          "<xs:extension base='xs:string'><xs:attribute name='id'/><xs:attribute name='label'/>" +
          "</xs:extension></xs:simpleContent></xs:complexType></xs:element></xs:sequence>" +
          "<xs:attribute name='id'/></xs:complexType></xs:element></xs:schema>");
    // The JAXB package binding makes item documents bean MOs of oracle.mds.core.beantest; the item
    // element has only a label attribute.
    write("bean.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " +
          "xmlns:jaxb='http://java.sun.com/xml/ns/jaxb' targetNamespace='http://example.com/bean'>" +
          "<xs:annotation><xs:appinfo><jaxb:schemaBindings><jaxb:package name='" +
          "oracle.mds.core.beantest'/></jaxb:schemaBindings></xs:appinfo></xs:annotation>" +
          "<xs:element name='item'><xs:complexType><xs:attribute name='label'/></xs:complexType>" +
          "</xs:element></xs:schema>");
    write("store/a/item.xml", "<item xmlns='http://example.com/bean' label='L'/>");
    // f1 (label One, text x) and f2 (label Two), written with no whitespace between elements so
    // that getLastChild and sibling walks meet only elements.
    write("store/a/b.xml", "<page xmlns='" + NS + "' id='p'><field id='f1' label='One'>x</field>" +
          "<field id='f2' label='Two'/></page>");
    // Document-level customizationAllowed is false, f1 overrides it with true, and f2 has no
    // entry.
    write("store/a/mdssys/mdx/b.xml.xml", "<mdx xmlns:m='http://xmlns.oracle.com/mds'>" +
          "<m:customizationAllowed>false</m:customizationAllowed>" +
          "<e ref='f1'><m:customizationAllowed>true</m:customizationAllowed></e></mdx>");
  }

  /**
   * Paths are relative to the temporary root, hence the "store/" prefix for store documents.
   */
  private void write(String name, String content) throws Exception {
    File f = new File(mTmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * cust is inserted verbatim inside a match on /a, and null leaves out cust-config; a cacheKb of
   * "0" gives an instance without a cache.
   */
  private MDSInstance instance(String cust, String cacheKb) throws MDSException {
    String cfg = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><persistence-config>" +
      "<metadata-namespaces><namespace path='/' metadata-store-usage='s'/>" +
      "<namespace path='/o' metadata-store-usage='o'/></metadata-namespaces>" +
      "<metadata-store-usages>" + usage("s", mStore) + usage("o", mOther) +
      "</metadata-store-usages></persistence-config>" +
      (cust == null ? "" : "<cust-config><match path='/a'>" + cust + "</match></cust-config>") +
      "<type-config><type-definitions><file>" + new File(mTmp.getRoot(), "page.xsd") +
      "</file><file>" + new File(mTmp.getRoot(), "bean.xsd") +
      "</file></type-definitions></type-config>" +
      "<cache-config><max-size-kb>" + cacheKb + "</max-size-kb></cache-config></mds-config>";
    return MDSInstance.createInstance(new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)));
  }

  private static String usage(String id, File dir) {
    return "<metadata-store-usage id='" + id + "'><metadata-store class-name='" +
      FileMetadataStore.class.getName() + "'><property name='metadata-path' value='" + dir +
      "'/></metadata-store></metadata-store-usage>";
  }

  private static String cc(Class<?> c) {
    return "<customization-class name='" + c.getName() + "'/>";
  }

  /**
   * The third SessionOptions argument is the servlet context, unused here.
   */
  private static MDSSession session(MDSInstance mds, Locale locale, Map<String, Object> props) {
    return mds.createSession(new SessionOptions(IsolationLevel.READ_COMMITTED, locale, null), props);
  }

  private static Element elem(Document doc, String id) {
    // Matches every element in any namespace, the root included, and returns the first in document
    // order with the id, or null.
    org.w3c.dom.NodeList l = doc.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < l.getLength(); i++) {
      if (id.equals(((Element) l.item(i)).getAttribute("id"))) {
        return (Element) l.item(i);
      }
    }
    return null;
  }

  /** Namespaces to stores, cust-config classes per match, cache-config, a bad store. */
  @Test
  public void instanceFromConfig() throws Exception {
    MDSInstance mds = instance(cc(SiteCC.class), "0");
    // /o/x.xml falls under namespace /o, so its store is the one over mOther.
    FileMetadataStore o = (FileMetadataStore)
      mds.getPersistenceManager().getMetadataStore(MOName.create("/o/x.xml"));
    assertEquals(mOther.getPath(), o.getMetadataPath()[0].getPath());
    assertEquals(1, mds.getCustClassList("/a/b.xml").size());
    assertTrue(mds.getCustClassList("/a/b.xml").item(0) instanceof SiteCC);
    // /ab.xml starts with the string /a but is not under the /a path, so no customization class
    // list applies.
    assertNull(mds.getCustClassList("/ab.xml"));
    assertNull(mds.getCache());
    assertNotNull(instance(null, "10").getCache());
    assertTrue(mds.getTypeManager().getElementDef(NS, "page") != null);

    // Rebuilding with a store path that does not exist fails with PM_INVALID_DIRS_METADATAPATH.
    mStore = new File(mTmp.getRoot(), "none");
    try {
      instance(null, "10");
      fail();
    } catch (MDSException e) {
      assertEquals(MDSExceptionKey.PM_INVALID_DIRS_METADATAPATH, e.getKey());
    }
  }

  /** The base MO read through a session, its description, and a name that isn't there. */
  @Test
  public void baseRead() throws Exception {
    MDSSession sess = session(instance(null, "10"), null, null);
    MetadataObject mo = sess.getMetadataObject(MOReference.create("/a/b.xml"));
    assertEquals("x", elem(mo.getDocument(), "f1").getTextContent());
    assertEquals("page", mo.getMElement().getLocalName());
    // A plain id finds f2; the path form on the next line selects the first field, f1.
    MElement f2 = mo.getMElement(null, "f2");
    assertEquals("Two", f2.getAttribute(null, "label"));
    assertEquals("One", mo.getMElement(null, "/page/field[1]").getAttribute(null, "label"));
    assertEquals(new javax.xml.namespace.QName(NS, "page"), mo.getTypeName());
    assertNotNull(mo.getTypeDef());
    // Without cust-config or a locale, only the base and MDX documents are parts.
    assertEquals(2, mo.getParts().size()); // base and MDX
    // A second read of the same name yields an MO with the same key.
    assertEquals(mo.getMOKey(), sess.getMetadataObject(MOReference.create("/a/b.xml")).getMOKey());
    assertEquals(Collections.singletonList("true"),
                 mo.getExtendedMetadata(LocalReference.createLocalReference("f1"))
                   .getValue(Predicate.CUSTOMIZATIONALLOWED));
    assertEquals(Collections.singletonList("false"),
                 mo.getExtendedMetadata((oracle.bali.xml.grammar.QualifiedName) null)
                   .getValue(Predicate.CUSTOMIZATIONALLOWED));
    // f2 has no MDX entry of its own, and this lookup gives null instead of the document-level
    // value.
    assertNull(mo.getExtendedMetadata(LocalReference.createLocalReference("f2")));
    assertFalse(mo.isMutable() || mo.isNew() || mo.isUpdated());
    // The valid page passes schema validation without an exception.
    mo.validate(sess, new ValidationType[] { ValidationType.SCHEMA });
    try {
      // The page type has no bean binding, so getBean fails with BEAN_NOT_BEAN_MO.
      mo.getBean();
      fail();
    } catch (MDSRuntimeException e) {
      assertEquals(MDSExceptionKey.BEAN_NOT_BEAN_MO, e.getKey());
    }
    MetadataObject item = sess.getMetadataObject(MOReference.create("/a/item.xml"));
    assertTrue(item instanceof oracle.mds.core.beantest.ItemMO);
    assertEquals("L", ((oracle.mds.core.beantest.Item) item.getBean()).label);
    try {
      sess.getMetadataObject(MOReference.create("/a/none.xml"));
      fail();
    } catch (MetadataNotFoundException e) {
      // The exception carries the name that was asked for.
      assertEquals("/a/none.xml", e.getReference().getMOReference().getName());
    }
  }

  /** A bean MO gives the bean of the element that a local reference names. */
  @Test
  public void beanByLocalRef() throws Exception {
    // Rewritten before the instance is built, so the nested item p2 is what the session reads.
    write("store/a/item.xml", "<item xmlns='http://example.com/bean' label='L'>" +
          "<item id='p2' label='C'/></item>");
    MetadataObject item = session(instance(null, "10"), null, null)
      .getMetadataObject(MOReference.create("/a/item.xml"));
    javax.xml.bind.Element root = item.getBean();
    assertEquals("C", ((oracle.mds.core.beantest.Item) item.getBean(root, "p2")).label);
    // An id with no element, or a null root, both give null.
    assertNull(item.getBean(root, "p3"));
    assertNull(item.getBean(null, "p2"));
  }

  /** Two layers in order, a layer value with no document, translations over each. */
  @Test
  public void layersAndTranslation() throws Exception {
    // Site inserts f3 after f1 and sets f2's label to Site.
    write("store/a/mdssys/cust/site/s1/b.xml.xml", "<customization>" +
          "<insert after='f1'><field xmlns='" + NS + "' id='f3' label='Three'/></insert>" +
          "<attribute ref='f2' name='label' value='Site'/></customization>");
    // u1 then overrides f2's label with User, removes f1 and moves f3 to the end; SiteCC is listed
    // first, so site applies first.
    write("store/a/mdssys/cust/user/u1/b.xml.xml", "<customization>" +
          "<attribute ref='f2' name='label' value='User'/><remove ref='f1'/>" +
          "<move ref='f3' position='last'/></customization>");
    // Translates f1's text, which has no effect once u1 removes f1.
    write("store/a/mdssys/trans/fr/b.xml.xml",
          "<translations><value ref='f1'>le x</value></translations>");
    // The French translation of the site layer document, named by appending mdssys/trans/fr and
    // another .xml to that document's path.
    write("store/a/mdssys/cust/site/s1/mdssys/trans/fr/b.xml.xml.xml",
          "<translations><value ref='f3' attribute='label'>Trois</value></translations>");
    MDSInstance mds = instance(cc(SiteCC.class) + cc(UserCC.class), "10");

    MetadataObject mo = session(mds, Locale.FRENCH, null)
      .getMetadataObject(MOReference.create("/a/b.xml"));
    // With true, elements carry layer markers; the same f3 in getDocument() carries no owner
    // marker, as the check below shows.
    Document doc = mo.getDocument(true);
    Element page = doc.getDocumentElement();
    assertNull(elem(doc, "f1"));
    assertEquals("User", elem(doc, "f2").getAttribute("label"));
    assertEquals("Trois", elem(doc, "f3").getAttribute("label"));
    assertEquals("f3", ((Element) page.getLastChild()).getAttribute("id"));
    assertNotNull(elem(doc, "f3").getUserData(UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY));
    assertNull(mo.getDocument().getDocumentElement().getLastChild()
               .getUserData(UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY));
    // base, site, user/u1, user/u2 (no document), each with its translation, and the MDX
    assertEquals(9, mo.getRequestedParts().size());
    // Six documents exist: base, site, u1, the base and site French translations, and the MDX.
    assertEquals(6, mo.getParts().size());

    // German: no translation document; the base translation's value is not there either
    Document de = session(mds, Locale.GERMAN, null)
      .getMetadataObject(MOReference.create("/a/b.xml")).getDocument();
    // No German documents exist, so f3 keeps the site layer's Three.
    assertEquals("Three", elem(de, "f3").getAttribute("label"));

    // the tip layer of an updatable pipeline
    MetadataObject base = (MetadataObject) MetadataObject.getBaseMO(mds,
      session(mds, null, null).getMDSContext(), mds.getPersistenceManager(),
      MOReference.create("/a/b.xml"))[0];
    ContentModelPipeline pipe = MetadataObject.createPipeline(mds, mds.getPersistenceManager(),
      base, session(mds, null, null).getRestrictedSession(false) == null ? null :
      oracle.mds.internal.cust.CustomizationUtils.getCLList(null, base,
        mds.getCustClassList("/a/b.xml"), null), null, true);
    List builders = pipe.getBuilderList();
    // The last builder in this pipeline is the tip customization builder; the one at index 1 is
    // not.
    assertTrue(builders.get(builders.size() - 1) instanceof TipCustDocBuilder);
    assertFalse(builders.get(1) instanceof TipCustDocBuilder);
  }

  /** A move keeps the element's owner and records the moving layer on the new parent. */
  @Test
  public void moveKeepsOwner() throws Exception {
    // Site inserts f3, so site owns it.
    write("store/a/mdssys/cust/site/s1/b.xml.xml",
          "<customization><insert><field xmlns='" + NS + "' id='f3'/></insert></customization>");
    // u1 moves f2 first and f3 under f1.
    write("store/a/mdssys/cust/user/u1/b.xml.xml", "<customization>" +
          "<move ref='f2' position='first'/><move ref='f3' parent='f1'/></customization>");
    Document doc = session(instance(cc(SiteCC.class) + cc(UserCC.class), "10"), null, null)
      .getMetadataObject(MOReference.create("/a/b.xml")).getDocument(true);
    // f2 came from the base, and moving it gives it no owner.
    assertNull(elem(doc, "f2").getUserData(UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY));
    // f3 keeps its owner s1 although u1 moved it.
    assertEquals("s1", ((CustomizationLayer) elem(doc, "f3")
      .getUserData(UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY)).getLayerValue());
    List<?> layers = (List<?>) elem(doc, "f1")
      .getUserData(UserDataHandlerImpl.MODIFYING_CUSTOMIZED_LAYERS_PROPERTY);
    // The new parent f1 records u1 as its first modifying layer.
    assertEquals("u1", ((CustomizationLayer) layers.get(0)).getLayerValue());
  }

  /** A removal (of an element, of an attribute) flags the element it changed, not its subtree. */
  @Test
  public void removalFlagsOnlyItsElement() throws Exception {
    write("store/a/mdssys/cust/site/s1/b.xml.xml",
          "<customization><remove ref='f2'/><attribute name='label'/></customization>");
    // Removing f2 changes its parent page, which gets the flag; f1, in the same subtree but
    // untouched, does not.
    Document doc = session(instance(cc(SiteCC.class), "10"), null, null)
      .getMetadataObject(MOReference.create("/a/b.xml")).getDocument(true);
    String flag = UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY;
    assertEquals(Boolean.TRUE, doc.getDocumentElement().getUserData(flag));
    assertNull(elem(doc, "f1").getUserData(flag));
  }

  /** An insert of several elements keeps their order, first in the parent or after a sibling. */
  @Test
  public void insertKeepsOrder() throws Exception {
    write("store/a/c.xml", "<page xmlns='" + NS + "' id='p'><field id='f1'/></page>");
    String f = "<field xmlns='" + NS + "' id=";
    // Two inserts of two elements each: one at the first position, one after f1.
    write("store/a/mdssys/cust/site/s1/c.xml.xml", "<customization><insert position='first'>" +
          f + "'a1'/>" + f + "'a2'/></insert><insert after='f1'>" + f + "'b1'/>" + f +
          "'b2'/></insert></customization>");
    Document doc = session(instance(cc(SiteCC.class), "10"), null, null)
      .getMetadataObject(MOReference.create("/a/c.xml")).getDocument();
    StringBuilder ids = new StringBuilder();
    for (org.w3c.dom.Node n = doc.getDocumentElement().getFirstChild(); n != null;
         n = n.getNextSibling()) {
      ids.append(((Element) n).getAttribute("id")).append(' ');
    }
    // Each pair keeps its written order: a1 a2 ahead of f1, b1 b2 after it.
    assertEquals("a1 a2 f1 b1 b2 ", ids.toString());
  }

  /** Cache hit, cache bypass, stale after a change on disk, a missing name cached. */
  @Test
  public void cacheAndStaleness() throws Exception {
    MDSInstance mds = instance(null, "10");
    MDSSession sess = session(mds, null, null);
    MOReference ref = MOReference.create("/a/b.xml");
    MetadataObject mo = sess.getMetadataObject(ref);
    // A second session of the same instance gets the very same cached MO object.
    assertSame(mo, session(mds, null, null).getMetadataObject(ref));
    MDSSession noCache = session(mds, null,
      Collections.<String, Object>singletonMap(MDSConstants.NO_CACHE_MO_CONTENT, Boolean.TRUE));
    // With NO_CACHE_MO_CONTENT each read builds a new MO.
    assertNotSame(noCache.getMetadataObject(ref), noCache.getMetadataObject(ref));

    assertEquals("One", elem(mo.getDocument(), "f1").getAttribute("label"));
    assertFalse(mo.isStale());
    File f = new File(mStore, "a/b.xml");
    long before = f.lastModified();
    write("bean.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " +
          "xmlns:jaxb='http://java.sun.com/xml/ns/jaxb' targetNamespace='http://example.com/bean'>" +
          "<xs:annotation><xs:appinfo><jaxb:schemaBindings><jaxb:package name='" +
          "oracle.mds.core.beantest'/></jaxb:schemaBindings></xs:appinfo></xs:annotation>" +
          "<xs:element name='item'><xs:complexType><xs:attribute name='label'/></xs:complexType>" +
          "</xs:element></xs:schema>");
    write("store/a/item.xml", "<item xmlns='http://example.com/bean' label='L'/>");
    // New content for the page the cached MO was read from.
    write("store/a/b.xml", "<page xmlns='" + NS + "' id='p'><field id='f1' label='New'/></page>");
    // Moves the time 5000 ms past the original, so it differs from what the first read recorded
    // even on file systems with coarse timestamps.
    f.setLastModified(before + 5000);
    // lastModified reads the new time from the store.
    assertEquals(before + 5000, mo.lastModified(false, false));
    assertTrue(mo.isStale());
    assertEquals("New", elem(mo.getDocument(), "f1").getAttribute("label"));
    // Re-reading the document refreshes the MO, which is then no longer stale.
    assertFalse(mo.isStale());
  }

  /** A document that breaks its type's schema; a reader without the read permission. */
  @Test
  public void invalidDocumentAndPermission() throws Exception {
    // The other child is not a field, which page.xsd rejects; id is optional there, so exactly one
    // error is expected.
    write("store/a/bad.xml", "<page xmlns='" + NS + "'><other/></page>");
    MDSInstance mds = instance(null, "10");
    MDSSession sess = session(mds, null, null);
    MetadataObject bad = sess.getMetadataObject(MOReference.create("/a/bad.xml"));
    try {
      bad.validate(sess, new ValidationType[] { ValidationType.SCHEMA });
      fail();
    } catch (ValidationException e) {
      assertEquals(1, e.getErrors().size());
    }
    // A domain with no code source and no permissions, so every permission check under this
    // context fails.
    AccessControlContext none = new AccessControlContext(new ProtectionDomain[] {
      new ProtectionDomain(null, null) });
    try {
      session(mds, null, Collections.<String, Object>singletonMap(
        MDSSession.ACCESS_CONTROL_CONTEXT, none)).getMetadataObject(MOReference.create("/a/b.xml"));
      fail();
    } catch (AccessControlException e) {
      // The denial's message names the document.
      assertTrue(e.getMessage().contains("/a/b.xml"));
    }
    // The same denial with the cache bypassed, so the check does not depend on the caching path.
    Map<String, Object> noCache = new java.util.HashMap<String, Object>();
    noCache.put(MDSSession.ACCESS_CONTROL_CONTEXT, none);
    noCache.put(MDSConstants.NO_CACHE_MO_CONTENT, Boolean.TRUE);
    try {
      session(mds, null, noCache).getMetadataObject(MOReference.create("/a/b.xml"));
      fail("read without the cache is checked too");
    } catch (AccessControlException e) {
      assertTrue(e.getMessage().contains("/a/b.xml"));
    }
  }
}
