/*
 * Tests the rules for absolute names: how a document name splits into package and local name,
 * which strings are refused and with which ReferenceException subclass, where NamingUtil places
 * the documents derived from a base document, how layer values are encoded, and which partition
 * names and namespace paths are refused. Failing cases run in try and catch and check either the
 * exception's exact class or its MDSExceptionKey; assertThrows does this for a name created as a
 * document or as a package.
 */
package oracle.mds.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.util.NamingUtil;

import org.junit.Test;

/**
 * The rules of absolute names: packages, the root, invalid names and the
 * names of the documents that go with a base document.
 */
public class NameRulesTest
{
  @Test
  public void packageOfADocumentIsItsNameUpToTheLastSlash() throws Exception
  {
    DocumentName name = DocumentName.create("/a/b/c.xml");
    assertTrue(name instanceof MOName);
    assertEquals("/a/b", name.getPackageName());
    assertEquals("c.xml", name.getLocalName());
    // A document at the root has / as its package.
    assertEquals("/", DocumentName.create("/c.xml").getPackageName());

    assertEquals("/", PackageName.createPackageName("/").getAbsoluteName());
    // A trailing slash is dropped, so /a/ and /a name the same package.
    assertEquals(PackageName.createPackageName("/a"),
                 PackageName.createPackageName("/a/"));
    // A document and a package of the same name are different names.
    assertFalse(PackageName.createPackageName("/a/b").equals(DocumentName.create("/a/b")));
  }

  @Test
  public void malformedNamesAreInvalidReferences()
  {
    // Null, empty, a doubled slash, . and .. segments, and ?, # or a space in a segment.
    String[] bad = { null, "", "/a//b.xml", "/a/../b.xml", "/a/./b.xml",
                     "/a/b?.xml", "/a/b#c.xml", "/a/ /b.xml" };
    for (String name : bad)
    {
      // Each is tried both as a document and as a package.
      assertThrows(name, InvalidReferenceException.class, name, true);
      assertThrows(name, InvalidReferenceException.class, name, false);
    }
  }

  @Test
  public void relativeNamesAndPackagesAreOfTheWrongType()
  {
    // Relative names are no absolute names, whatever kind is asked for.
    assertThrows("a/b.xml", InvalidReferenceTypeException.class, "a/b.xml", true);
    // A relative name is refused as a package as well.
    assertThrows("a", InvalidReferenceTypeException.class, "a", false);
    // A package name is no document name.
    assertThrows("/", InvalidReferenceTypeException.class, "/", true);
    assertThrows("/a/", InvalidReferenceTypeException.class, "/a/", true);
  }

  @Test
  public void documentsThatGoWithABaseDocumentLiveUnderMdssys() throws Exception
  {
    MOName base = (MOName)DocumentName.create("/a/b.xml");
    assertTrue(NamingUtil.isBaseName(base));
    // The local name of the customization document is the base local name with .xml added: b.xml
    // gives b.xml.xml.
    assertEquals("b.xml.xml", NamingUtil.generateCustDocLocalName(base));

    DocumentName mdx = NamingUtil.generateMDXDocName(base);
    // Derived documents go under mdssys in the base's package: mdx directly, translations in a
    // folder named by the locale's language tag, fr-CA here.
    assertEquals("/a/mdssys/mdx/b.xml.xml", mdx.getAbsoluteName());
    DocumentName trans = NamingUtil.generateTransDocName(base, Locale.CANADA_FRENCH);
    assertEquals("/a/mdssys/trans/fr-CA/b.xml.xml", trans.getAbsoluteName());
    assertFalse(NamingUtil.isBaseName(mdx));
    assertFalse(NamingUtil.isBaseName(trans));
    // A segment merely beginning with "mdssys" does not make a derived document.
    assertTrue(NamingUtil.isBaseName(DocumentName.create("/mdssysx/b.xml")));

    // At the root no slash is doubled.
    MOName rootDoc = (MOName)DocumentName.create("/b.xml");
    // At the root the package / and the mdssys path join with one slash.
    assertEquals("/mdssys/mdx/b.xml.xml",
                 NamingUtil.generateMDXDocName(rootDoc).getAbsoluteName());
    assertEquals("/mdssys/cust", NamingUtil.getAbsoluteName("/", "mdssys/cust"));
    // With site and an empty string, the customization document sits at
    // /mdssys/cust/site/b.xml.xml.
    assertEquals("/mdssys/cust/site/b.xml.xml", oracle.mds.internal.cust.CustomizationUtils
                 .createCustDocName(rootDoc, "site", "").getAbsoluteName());
    assertEquals("/a/mdssys/cust", NamingUtil.getAbsoluteName("/a", "mdssys/cust"));
  }

  @Test
  public void layerValuesAreEncodedOrRefused() throws Exception
  {
    assertEquals("x", NamingUtil.validateOrEncode("x", "/a", "/a", true, true));
    // Valid values pass unchanged; others are percent encoded by their UTF-8 bytes: space is %20,
    // / is %2F, ? is %3F, .. becomes %2E%2E and é becomes %C3%A9.
    assertEquals("a%20b%2Fc%3F",
                 NamingUtil.validateOrEncode("a b/c?", "/a", "/a", true, true));
    assertEquals("%2E%2E", NamingUtil.validateOrEncode("..", "/", "/", true, true));
    assertEquals("%C3%A9", NamingUtil.validateOrEncode("\u00e9", "/", "/", true, true));

    String[] bad = { "", null, "a/b", "a?b", ".." };
    for (String value : bad)
    {
      try
      {
        // The last argument, true in the encoding cases above, is true here only for null and
        // empty, which are refused anyway; the rest are refused unencoded.
        NamingUtil.validateOrEncode(value, "/a", "/a", true, value == null || value.isEmpty());
        fail(value);
      }
      catch (InvalidReferenceException e)
      {
        assertEquals(MDSExceptionKey.INVALID_NAME_SEGMENT, e.getKey());
      }
    }
  }

  @Test
  public void partitionNamesAreOneSegment() throws Exception
  {
    PartitionName.validatePartitionName("part-1");
    // Null, empty, a leading space, a slash, .. and a colon are refused.
    String[] bad = { null, "", " p", "a/b", "..", "p:1" };
    for (String name : bad)
    {
      try
      {
        PartitionName.validatePartitionName(name);
        fail(name);
      }
      catch (InvalidReferenceException e)
      {
        assertEquals(MDSExceptionKey.INVALID_PARTITION_NAME, e.getKey());
      }
    }
  }

  @Test
  public void namespacesNeedAnAbsolutePath() throws Exception
  {
    // Namespaces compare by path and restriction, so the same path with another restriction
    // differs.
    assertEquals(Namespace.create("/a/", NamespaceRestriction.BASE),
                 Namespace.create("/a/", NamespaceRestriction.BASE));
    assertFalse(Namespace.create("/a", NamespaceRestriction.BASE)
                .equals(Namespace.create("/a", NamespaceRestriction.CUSTOMIZATIONS)));
    // A namespace made from a document name takes that name as its path.
    assertEquals("/a/b.xml",
                 Namespace.create(DocumentName.create("/a/b.xml"), null).getPath());
    // A relative path, a doubled slash and null.
    for (String path : new String[] { "a", "/a//b", null })
    {
      try
      {
        Namespace.create(path, null);
        fail(path);
      }
      catch (InvalidNamespaceException e)
      {
        assertEquals(MDSExceptionKey.INVALID_NAMESPACE, e.getKey());
      }
    }
  }

  /**
   * Creating the name as a document (or a package) must throw exactly the
   * given exception.
   */
  private static void assertThrows(String message, Class<?> expected,
                                   String name, boolean document)
  {
    // A thrown exception that is not a ReferenceException escapes and fails the test; the class
    // must match exactly, so a subclass fails too.
    try
    {
      if (document)
      {
        DocumentName.create(name);
      }
      else
      {
        PackageName.createPackageName(name);
      }
      fail(message);
    }
    catch (ReferenceException e)
    {
      assertEquals(message, expected, e.getClass());
    }
  }
}
