/*
 * Checks that MOResolver.getMetadataObjects gives one MO per class-path occurrence of a name, each
 * built with the calling session's customization layer, translation and MDX, and gives the
 * session's single MO in the other cases. setUp writes two roots, a directory and a jar copied
 * from a second directory, and installs a URLClassLoader over them as the thread's context class
 * loader; tearDown restores the saved loader and closes the installed one. Each test builds an
 * MDSInstance from an mds-config string that names a store class. The contents helper flattens
 * each MO into "f1 text|f1 label|f2 label", so one assertion checks both the occurrence order and
 * which layers were applied.
 */
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletContext;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.cust.CustomizationClass;
import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.persistence.file.DefaultServletContextMetadataStore;
import oracle.mds.mopart.MOPart;
import oracle.mds.persistence.stores.file.ClassPathMetadataStore;
import oracle.mds.persistence.stores.file.FileMetadataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

/**
 * An MO found on the class path more than once, each occurrence with the session's layers
 * and translation, and the branches that give the session's MO alone.
 */
public class MOResolverTest {

  /** Layer "site": value "s1". */
  public static class SiteCC extends CustomizationClass {
    /**
     * One value, so every session gets layer value s1, which selects the a/mdssys/cust/site/s1
     * documents written by occurrence().
     */
    public String[] getValue(RestrictedSession sess, MetadataObject mo) {
      return new String[] { "s1" };
    }
    public String getName() {
      // The name is the layer segment in the customization path a/mdssys/cust/site/s1.
      return "site";
    }
  }

  /**
   * The target namespace of page.xsd; elem searches for field elements in this namespace, so every
   * page document declares it as its default namespace.
   */
  private static final String NS = "http://example.com/page";

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private File mDir;
  /**
   * The second class-path root, built from files first written under jardir, which is itself not
   * on the class path.
   */
  private File mJar;
  /**
   * The context class loader in place before setUp; tearDown puts it back.
   */
  private ClassLoader mSaved;

  /**
   * Two roots on the context class loader, a directory then a jar, each with /a/b.xml and its
   * customization for site s1; the directory also has a French translation, an MDX document and
   * /a/only.xml.
   */
  @Before
  public void setUp() throws Exception {
    mDir = mTmp.newFolder("dir");
    File jarDir = mTmp.newFolder("jardir");
    occurrence(mDir, "dir");
    // Only the directory root gets a French translation, so under French only its occurrence shows
    // label "Un" for f1.
    write(mDir, "a/mdssys/trans/fr/b.xml.xml",
          "<translations><value ref='f1' attribute='label'>Un</value></translations>");
    // Only the directory root gets an MDX document; the jar occurrence's extended metadata is
    // therefore null.
    write(mDir, "a/mdssys/mdx/b.xml.xml", "<mdx xmlns:m='http://xmlns.oracle.com/mds'>" +
          "<m:customizationAllowed>false</m:customizationAllowed></mdx>");
    // Present in one root only, so a lookup of /a/only.xml takes the single-MO branch.
    write(mDir, "a/only.xml", "<page xmlns='" + NS + "' id='p'><field id='f1'>only</field></page>");
    occurrence(jarDir, "jar");
    mJar = new File(mTmp.getRoot(), "two.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(mJar.toPath()))) {
      // Exactly these two entries go into the jar, so the jar occurrence has a base and a
      // customization but no translation or MDX.
      for (String name : new String[] { "a/b.xml", "a/mdssys/cust/site/s1/b.xml.xml" }) {
        out.putNextEntry(new JarEntry(name));
        out.write(Files.readAllBytes(new File(jarDir, name).toPath()));
        out.closeEntry();
      }
    }
    // instance() lists this schema in type-config so that page documents have a type definition.
    write(mTmp.getRoot(), "page.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " +
          "targetNamespace='" + NS + "' elementFormDefault='qualified'><xs:element name='page'>" +
          "<xs:complexType><xs:sequence><xs:element name='field' maxOccurs='unbounded'>" +
          "<xs:complexType><xs:simpleContent><xs:extension base='xs:string'>" +
          "<xs:attribute name='id'/><xs:attribute name='label'/></xs:extension>" +
          "</xs:simpleContent></xs:complexType></xs:element></xs:sequence>" +
          "<xs:attribute name='id'/></xs:complexType></xs:element></xs:schema>");
    // The directory precedes the jar in the URL array, which is why the expected lists put "dir"
    // before "jar"; the saved loader is the parent, so other resources still resolve.
    mSaved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(
      new URLClassLoader(new URL[] { mDir.toURI().toURL(), mJar.toURI().toURL() }, mSaved));
  }

  @After
  public void tearDown() throws Exception {
    // The cast holds because the installed loader is always a URLClassLoader, either setUp's or
    // the one packageNamedLikeMdssys puts in its place; closing it releases the jar.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(mSaved);
    ((URLClassLoader) cl).close();
  }

  /**
   * Base page with f1 (label One, text given) and an unlabelled f2, plus a site/s1 customization
   * setting f2's label to "cust-" + text; e.g. text "jar" yields "jar|One|cust-jar" from contents.
   */
  private static void occurrence(File root, String text) throws Exception {
    write(root, "a/b.xml", "<page xmlns='" + NS + "' id='p'><field id='f1' label='One'>" + text +
          "</field><field id='f2'/></page>");
    write(root, "a/mdssys/cust/site/s1/b.xml.xml", "<customization><attribute ref='f2' " +
          "name='label' value='cust-" + text + "'/></customization>");
  }

  private static void write(File root, String name, String content) throws Exception {
    File f = new File(root, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /** An instance whose namespace "/" is held by a store of the given class and property. */
  private MDSInstance instance(Class<?> store, String prop, String value) throws Exception {
    // Namespace "/" maps to usage "s"; the property element is written only when prop is non-null;
    // cust-config applies SiteCC to paths under /a.
    String cfg = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><persistence-config>" +
      "<metadata-namespaces><namespace path='/' metadata-store-usage='s'/></metadata-namespaces>" +
      "<metadata-store-usages><metadata-store-usage id='s'><metadata-store class-name='" +
      store.getName() + "'>" + (prop == null ? "" : "<property name='" + prop + "' value='" +
      value + "'/>") + "</metadata-store></metadata-store-usage></metadata-store-usages>" +
      "</persistence-config><cust-config><match path='/a'><customization-class name='" +
      SiteCC.class.getName() + "'/></match></cust-config><type-config><type-definitions><file>" +
      new File(mTmp.getRoot(), "page.xsd") + "</file></type-definitions></type-config>" +
      "</mds-config>";
    return MDSInstance.createInstance(new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)));
  }

  private static MDSSession session(MDSInstance mds, Locale locale) {
    // The locale decides the translation; layersAndTranslationPerSession shows a null locale
    // yields none.
    return mds.createSession(new SessionOptions(IsolationLevel.READ_COMMITTED, locale, null), null);
  }

  /**
   * Returns null when no field has the id, so callers chaining getTextContent expect the id to
   * exist.
   */
  private static Element elem(Document doc, String id) {
    NodeList l = doc.getElementsByTagNameNS(NS, "field");
    for (int i = 0; i < l.getLength(); i++) {
      if (id.equals(((Element) l.item(i)).getAttribute("id"))) {
        return (Element) l.item(i);
      }
    }
    return null;
  }

  /** Each MO's text of f1, label of f1 and label of f2, in the order of the collection. */
  private static List<String> contents(Collection<MetadataObject> mos) {
    // Example: the dir occurrence under French gives "dir|Un|cust-dir": text dir, label One
    // translated to Un, f2 label from the site layer.
    List<String> ret = new ArrayList<String>();
    for (MetadataObject mo : mos) {
      Document doc = mo.getDocument();
      ret.add(elem(doc, "f1").getTextContent() + "|" + elem(doc, "f1").getAttribute("label") +
              "|" + elem(doc, "f2").getAttribute("label"));
    }
    return ret;
  }

  private static List<String> partNames(MetadataObject mo) {
    List<String> ret = new ArrayList<String>();
    for (MOPart part : mo.getParts()) {
      // E.g. "BASE:/a/b.xml": the part type, then the absolute name of its document.
      ret.add(part.getType() + ":" + part.getDocumentName().getAbsoluteName());
    }
    return ret;
  }

  /**
   * As a caller runs it: a default class-path store named in mds-config, two
   * occurrences, each with its own customization, translation and MDX; parts name their
   * documents.
   */
  @Test
  public void everyOccurrenceOnTheClassPath() throws Exception {
    // A class-path store with no property; the expected results then cover both roots of the
    // context class loader.
    MDSSession sess = session(instance(ClassPathMetadataStore.class, null, null), Locale.FRENCH);
    Collection<MetadataObject> mos = MOResolver.getMetadataObjects("/a/b.xml", sess);
    assertEquals(List.of("dir|Un|cust-dir", "jar|One|cust-jar"), contents(mos));
    List<MetadataObject> list = new ArrayList<MetadataObject>(mos);
    // The first occurrence's parts in order base, translation, customization, MDX, each named by
    // its path within the store.
    assertEquals(List.of("BASE:/a/b.xml", "TRANSLATION:/a/mdssys/trans/fr/b.xml.xml",
                         "CUSTOMIZATION:/a/mdssys/cust/site/s1/b.xml.xml",
                         "MDX:/a/mdssys/mdx/b.xml.xml"), partNames(list.get(0)));
    assertEquals(List.of("BASE:/a/b.xml", "CUSTOMIZATION:/a/mdssys/cust/site/s1/b.xml.xml"),
                 partNames(list.get(1)));
    // A null QualifiedName asks for the document-level MDX entry; the typed variable picks the
    // QualifiedName overload of getExtendedMetadata.
    QualifiedName mo = null;
    assertEquals(Collections.singletonList("false"), list.get(0).getExtendedMetadata(mo)
                 .getValue(Predicate.CUSTOMIZATIONALLOWED));
    assertNull(list.get(1).getExtendedMetadata(mo));
  }

  /**
   * Only the base MOs are shared between calls: a later session of the same instance, without a
   * locale, gets the occurrences with its layers and no translation.
   */
  @Test
  public void layersAndTranslationPerSession() throws Exception {
    MDSInstance mds = instance(ClassPathMetadataStore.class, null, null);
    // Two French calls first, so any translation reused from earlier calls would show as "Un" in
    // the third, locale-free call.
    MOResolver.getMetadataObjects("/a/b.xml", session(mds, Locale.FRENCH));
    MOResolver.getMetadataObjects("/a/b.xml", session(mds, Locale.FRENCH));
    assertEquals(List.of("dir|One|cust-dir", "jar|One|cust-jar"),
                 contents(MOResolver.getMetadataObjects("/a/b.xml", session(mds, null))));
  }

  /**
   * The session's MO alone: a name found once on the class path, a store that isn't a class-path
   * store, and a class-path store over its own class path.
   */
  @Test
  public void sessionMOAlone() throws Exception {
    MDSSession sess = session(instance(ClassPathMetadataStore.class, null, null), Locale.FRENCH);
    Collection<MetadataObject> mos = MOResolver.getMetadataObjects("/a/only.xml", sess);
    assertEquals(1, mos.size());
    assertEquals("only", elem(mos.iterator().next().getDocument(), "f1").getTextContent());
    // A second call for the same name still yields one MO.
    assertEquals(1, MOResolver.getMetadataObjects("/a/only.xml", sess).size());

    // A file store over mDir alone gives only the directory occurrence, with its French
    // translation.
    sess = session(instance(FileMetadataStore.class, "metadata-path", mDir.getPath()),
                   Locale.FRENCH);
    assertEquals(List.of("dir|Un|cust-dir"),
                 contents(MOResolver.getMetadataObjects("/a/b.xml", sess)));

    // The CLASS_PATH property restricts the store to the jar, so only the jar occurrence is
    // returned.
    sess = session(instance(ClassPathMetadataStore.class, ClassPathMetadataStore.CLASS_PATH,
                            mJar.getPath()), Locale.FRENCH);
    assertEquals(List.of("jar|One|cust-jar"),
                 contents(MOResolver.getMetadataObjects("/a/b.xml", sess)));
  }

  /** A base that only the session's override class loader finds: its document, and it alone. */
  @Test
  public void overrideBaseClassLoader() throws Exception {
    File ovr = mTmp.newFolder("ovr");
    write(ovr, "res/onlyc.xml", "<page xmlns='" + NS + "' id='p'><field id='f1'>c</field></page>");
    // A null parent means this loader sees ovr alone, not the context class loader's roots.
    try (URLClassLoader cl = new URLClassLoader(new URL[] { ovr.toURI().toURL() }, null)) {
      MDSSession sess = instance(ClassPathMetadataStore.class, null, null).createSession(
        new SessionOptions(IsolationLevel.READ_COMMITTED, null, null),
        Collections.<String, Object>singletonMap(MDSConstants.OVERRIDE_BASE_CLASSLOADER, cl));
      MetadataObject mo = sess.getMetadataObject(MOReference.create("/res/onlyc.xml"));
      assertEquals("c", elem(mo.getDocument(), "f1").getTextContent());
      // The resolver returns a list equal to the one MO the session read through the override
      // loader.
      assertEquals(List.of(mo), new ArrayList<MetadataObject>(
        MOResolver.getMetadataObjects("/res/onlyc.xml", sess)));
    }
  }

  /** A package whose name merely begins with "mdssys" still finds each occurrence's layer. */
  @Test
  public void packageNamedLikeMdssys() throws Exception {
    File other = mTmp.newFolder("other");
    for (File root : new File[] { mDir, other }) {
      // The package name a/mdssysx starts like the reserved mdssys folder, while its customization
      // sits under a/mdssysx/mdssys.
      write(root, "a/mdssysx/b.xml", "<page xmlns='" + NS + "' id='p'><field id='f1' " +
            "label='One'>x</field><field id='f2'/></page>");
      write(root, "a/mdssysx/mdssys/cust/site/s1/b.xml.xml", "<customization><attribute " +
            "ref='f2' name='label' value='cust'/></customization>");
    }
    ((URLClassLoader) Thread.currentThread().getContextClassLoader()).close();
    // The setUp loader was closed just above; this replacement is the one tearDown later closes.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(
      new URL[] { mDir.toURI().toURL(), other.toURI().toURL() }, mSaved));
    MDSSession sess = session(instance(ClassPathMetadataStore.class, null, null), null);
    // Both roots yield "x|One|cust", so each occurrence found its own site layer.
    assertEquals(List.of("x|One|cust", "x|One|cust"),
                 contents(MOResolver.getMetadataObjects("/a/mdssysx/b.xml", sess)));
  }

  /**
   * Outside OC4J, a default servlet store named in mds-config reads the session's servlet
   * context: its MO comes first, then each class-path occurrence, each with its layer.
   */
  @Test
  public void defaultServletStoreFirst() throws Exception {
    File web = mTmp.newFolder("web");
    occurrence(web, "web");
    // Stands in for a ServletContext: getServerInfo returns a fixed string, and any other call
    // takes its first argument as a path under web and returns its URL, or null if no such file
    // exists.
    Object sc = Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getServerInfo") ?
      "Apache Tomcat/9" : new File(web, (String) a[0]).isFile() ?
      new File(web, (String) a[0]).toURI().toURL() : null);
    MDSSession sess = instance(DefaultServletContextMetadataStore.class, null, null).createSession(
      new SessionOptions(IsolationLevel.READ_COMMITTED, null, sc), null);
    // The servlet context's MO comes first, then the class-path occurrences in loader order, each
    // with its own site layer.
    assertEquals(List.of("web|One|cust-web", "dir|One|cust-dir", "jar|One|cust-jar"),
                 contents(MOResolver.getMetadataObjects("/a/b.xml", sess)));
    try {
      // The class path has /a/only.xml but the servlet context does not, and the call still fails
      // with MetadataNotFoundException.
      MOResolver.getMetadataObjects("/a/only.xml", sess);
      fail();
    } catch (MetadataNotFoundException e) {
    }
  }
}
