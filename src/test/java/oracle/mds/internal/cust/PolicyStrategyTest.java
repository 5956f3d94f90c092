package oracle.mds.internal.cust;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.IsolationLevel;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.RestrictedSession;
import oracle.mds.core.SessionOptions;
import oracle.mds.cust.CustomizationClass;
import oracle.mds.cust.policies.PolicyTarget;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.naming.LocalReference;
import oracle.mds.persistence.stores.file.FileMetadataStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The bottom-up customization policy, asked as a caller asks it: an instance from an mds-config
 * over a file store, the types of policy.xsd (page allows, field only by the "site" layer, box
 * forbids, field's label forbids), and the MDX document of the MO.
 */
public class PolicyStrategyTest {

  /** Layer "site". */
  public static class SiteCC extends CustomizationClass {
    public String[] getValue(RestrictedSession sess, MetadataObject mo) {
      return new String[] { "s1" };
    }
    public String getName() {
      return "site";
    }
  }

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private File mStore;

  @Before
  public void setUp() throws Exception {
    mStore = mTmp.newFolder("store");
    write("a/b.xml", "<page xmlns='urn:test:policy' id='p'><field id='f1' label='L' title='T'/>" +
          "<field id='f2'/><box id='b1'><item id='i1'/><item id='i2'/><item id='i3'/></box>" +
          "<note id='n1'/><note id='n2'/></page>");
    write("a/mdssys/mdx/b.xml.xml", "<mdx xmlns:m='http://xmlns.oracle.com/mds'>" +
          "<e ref='f2'><m:customizationAllowed>false</m:customizationAllowed></e>" +
          "<e ref='f1/@title'><m:customizationAllowed>false</m:customizationAllowed></e>" +
          "<e ref='i2'><m:customizationAllowed> TRUE </m:customizationAllowed></e>" +
          "<e ref='i3'><m:customizationAllowedBy>admin site</m:customizationAllowedBy></e>" +
          "<e ref='n2'><m:customizationAllowedBy>admin</m:customizationAllowedBy></e></mdx>");
    write("a/c.xml", "<plain xmlns='urn:test:policy'><note id='x'/></plain>");
    write("a/d.xml", "<plain xmlns='urn:test:policy'><note id='y'/></plain>");
    write("a/mdssys/mdx/d.xml.xml", "<mdx xmlns:m='http://xmlns.oracle.com/mds'>" +
          "<m:customizationAllowed>false</m:customizationAllowed></mdx>");
  }

  private void write(String name, String content) throws Exception {
    File f = new File(mStore, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /** A session of an instance over the store; with the "site" layer for /a when site is set. */
  private MDSSession session(boolean site) throws Exception {
    String cfg = "<mds-config xmlns='http://xmlns.oracle.com/mds/config'><persistence-config>" +
      "<metadata-namespaces><namespace path='/' metadata-store-usage='s'/></metadata-namespaces>" +
      "<metadata-store-usages><metadata-store-usage id='s'><metadata-store class-name='" +
      FileMetadataStore.class.getName() + "'><property name='metadata-path' value='" + mStore +
      "'/></metadata-store></metadata-store-usage></metadata-store-usages></persistence-config>" +
      (site ? "<cust-config><match path='/a'><customization-class name='" +
              SiteCC.class.getName() + "'/></match></cust-config>" : "") +
      "<type-config><type-definitions><classpath>oracle/mds/internal/cust/policy.xsd</classpath>" +
      "</type-definitions></type-config>" +
      "</mds-config>";
    MDSInstance mds =
      MDSInstance.createInstance(new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)));
    return mds.createSession(new SessionOptions(IsolationLevel.READ_COMMITTED, null, null), null);
  }

  private static BottomUpPolicyStrategy policy(MDSSession sess, String mo, String ref,
                                               String attr) throws Exception {
    return new BottomUpPolicyStrategy(sess, new PolicyTarget(
      sess.getMetadataObject(MOReference.create(mo)),
      ref == null ? null : LocalReference.createLocalReference(ref),
      attr == null ? null : QualifiedName.getQualifiedName(null, attr)));
  }

  /** Asks with throwOnProhibition true; the exception's key, or "allowed". */
  private static String ask(MDSSession sess, String mo, String ref, String attr)
    throws Exception {
    try {
      assertTrue(policy(sess, mo, ref, attr).isCustomizable(true));
      return "allowed";
    } catch (MDSRuntimeException e) {
      assertFalse(policy(sess, mo, ref, attr).isCustomizable(false));
      return e.getKey().name();
    }
  }

  /** A caller asks about the MO, an element and an attribute of an MO it read. */
  @Test
  public void callerAsksElementsAndAttributes() throws Exception {
    MDSSession sess = session(true);
    MetadataObject mo = sess.getMetadataObject(MOReference.create("/a/b.xml"));
    assertTrue(new BottomUpPolicyStrategy(sess, mo).isCustomizable(true));
    PolicyTarget field = new PolicyTarget(mo, LocalReference.createLocalReference("f1"), null);
    assertTrue(new BottomUpPolicyStrategy(sess, field).isCustomizable(true));
    PolicyTarget label = new PolicyTarget(mo, LocalReference.createLocalReference("f1"),
                                          QualifiedName.getQualifiedName(null, "label"));
    assertFalse(new BottomUpPolicyStrategy(sess, label).isCustomizable(false));
    try {
      new BottomUpPolicyStrategy(sess, label).isCustomizable(true);
      fail();
    } catch (MDSRuntimeException e) {
      assertEquals(MDSExceptionKey.CUST_RESTRICTED_XSD, e.getKey());
      assertTrue(e.getMessage(),
                 e.getMessage().contains("/a/b.xml#f1/@label, {urn:test:policy}page/field"));
    }
  }

  /** Each prohibition with its key; a schema allowance is vetoed by the MDX at the same level. */
  @Test
  public void prohibitionKeys() throws Exception {
    MDSSession sess = session(true);
    // field is allowed by the site layer, but f2's MDX forbids it, also when named by its path
    assertEquals("CUST_RESTRICTED_MDX", ask(sess, "/a/b.xml", "f2", null));
    assertEquals("CUST_RESTRICTED_MDX", ask(sess, "/a/b.xml", "/page/field[2]", null));
    assertEquals("CUST_RESTRICTED_MDX_ATTR", ask(sess, "/a/b.xml", "f1", "title"));
    assertEquals("CUST_RESTRICTED_REF_NOT_FOUND", ask(sess, "/a/b.xml", "nope", null));
    assertEquals("CUST_RESTRICTED_NO_XSD_MDX", ask(sess, "/a/c.xml", "x", null));
  }

  /** From the target up to the root, the first level with an answer decides. */
  @Test
  public void bottomUpInheritance() throws Exception {
    MDSSession sess = session(true);
    assertEquals("allowed", ask(sess, "/a/b.xml", "n1", null));              // page's type
    assertEquals("CUST_RESTRICTED_XSD", ask(sess, "/a/b.xml", "i1", null));  // box's type
    assertEquals("allowed", ask(sess, "/a/b.xml", "i2", null));              // own MDX first
    assertEquals("CUST_RESTRICTED_MDX", ask(sess, "/a/d.xml", "y", null));  // the MO's own MDX
    // an attribute with no settings of its own is answered by its element's levels
    assertEquals("allowed", ask(sess, "/a/b.xml", "f1", "other"));
  }

  /** customizationAllowedBy names layers: one of the session's layers for the MO is enough. */
  @Test
  public void allowedByLayerNames() throws Exception {
    MDSSession site = session(true);
    assertEquals("allowed", ask(site, "/a/b.xml", "f1", null));
    assertEquals("allowed", ask(site, "/a/b.xml", "i3", null));
    assertEquals("CUST_RESTRICTED_MDX", ask(site, "/a/b.xml", "n2", null));
    MDSSession none = session(false);
    assertEquals("CUST_RESTRICTED_XSD", ask(none, "/a/b.xml", "f1", null));
    assertEquals("CUST_RESTRICTED_MDX", ask(none, "/a/b.xml", "i3", null));
    assertEquals("CUST_RESTRICTED_MDX", ask(none, "/a/b.xml", "n2", null));
  }
}
