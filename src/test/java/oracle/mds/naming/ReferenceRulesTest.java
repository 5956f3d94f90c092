/*
 * Tests how MDS references are read: a LocalReference's kind follows from its value (an id, a
 * location path or a composite reference), an attribute reference becomes a path, and MDSReference
 * splits its text at # into a document name and a local reference. Bad values are checked by
 * exception class through assertRefThrows or by MDSExceptionKey, and MOReferences with and without
 * a GUID are compared.
 */
package oracle.mds.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MOReference;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.MDSGUIDImpl;
import oracle.mds.persistence.MDSGUID;

import org.junit.Test;

/**
 * The kinds of local reference, told by their value; references to metadata
 * objects and to nodes within them from their text form; and which exception
 * a bad one gives.
 */
public class ReferenceRulesTest
{
  @Test
  public void kindFollowsFromTheValue() throws Exception
  {
    // A plain value gives the ID kind and an Id instance.
    LocalReference id = LocalReference.createLocalReference("f1");
    assertEquals(LocalReference.ID, id.getLocalReferenceType());
    assertTrue(id instanceof Id);
    // An id equals the local reference of the same value, both ways.
    assertEquals(Id.create("f1"), id);
    assertEquals(id, Id.create("f1"));

    // Slashes or a predicate make a location path, even with a quoted space and slash inside; two
    // ids joined by a colon make a composite.
    assertEquals(LocalReference.LOCATION_PATH,
                 LocalReference.createLocalReference("/page/f:form[2]").getLocalReferenceType());
    assertEquals(LocalReference.LOCATION_PATH,
                 LocalReference.createLocalReference("a/foo[@name='x y/z']").getLocalReferenceType());
    assertEquals(LocalReference.COMPOSITE_LOCAL_REFERENCE,
                 LocalReference.createLocalReference("r1:f2").getLocalReferenceType());
  }

  @Test
  public void attributeReferenceIsAPathBelowTheElement() throws Exception
  {
    LocalReference attr =
      LocalReference.createAttributeReference(Id.create("f1"),
                                              QualifiedName.getQualifiedName("urn:x", "name"));
    // The attribute is added below the element as @, with its namespace in braces; with no element
    // and no namespace only @name is left.
    assertEquals("f1/@{urn:x}name", attr.getLocalReferenceValue());
    assertEquals(LocalReference.LOCATION_PATH, attr.getLocalReferenceType());
    assertEquals("@name",
                 LocalReference.createAttributeReference(null,
                   QualifiedName.getQualifiedName(null, "name")).getLocalReferenceValue());
  }

  @Test
  public void malformedValuesAreRefused()
  {
    // Each must fail with INVALID_LOCAL_REFERENCE, the value serving as the assert message.
    String[] bad = { null, "", "a b", "f#1", "a//b", "a/", "/", "[2]", "foo[",
                     "foo[]", "foo[1]x", "r1:", ":f2", "a]" };
    for (String value : bad)
    {
      try
      {
        LocalReference.createLocalReference(value);
        fail(value);
      }
      catch (InvalidReferenceException e)
      {
        assertEquals(value, MDSExceptionKey.INVALID_LOCAL_REFERENCE, e.getKey());
      }
    }
    // An id is one id, not a path.
    for (String value : new String[] { null, "a/b", "a:b" })
    {
      try
      {
        Id.create(value);
        fail(value);
      }
      catch (InvalidReferenceException e)
      {
        assertEquals(MDSExceptionKey.INVALID_ID, e.getKey());
      }
    }
  }

  @Test
  public void textFormIsNameHashLocalReference() throws Exception
  {
    MDSReference ref = MDSReference.create("/a/b.xml#f1");
    // The part before # is the document name, the part after it the local reference; toString
    // gives back the same text.
    assertEquals("/a/b.xml", ref.getMOReference().getName());
    assertEquals(Id.create("f1"), ref.getLocalReference());
    assertEquals("/a/b.xml#f1", ref.toString());
    assertEquals(ref, MDSReference.create(MOReference.create("/a/b.xml"), Id.create("f1")));

    MDSReference whole = MDSReference.create("/a/b.xml");
    // With no #, the local reference is null, and the name's own MDSReference equals it.
    assertNull(whole.getLocalReference());
    assertEquals(whole, whole.getMOReference().getMOName().getMDSReference());
  }

  @Test
  public void badReferencesGiveTheirException()
  {
    // No document before "#": a relative reference, of the wrong type.
    assertRefThrows("f1", InvalidReferenceTypeException.class);
    // No document name before #, as with nothing or the package /a/.
    assertRefThrows("#f1", InvalidReferenceTypeException.class);
    assertRefThrows("/a/#f1", InvalidReferenceTypeException.class);
    // Malformed.
    assertRefThrows("", InvalidReferenceException.class);
    assertRefThrows("/a/b.xml#", InvalidReferenceException.class);
    assertRefThrows("/a//b.xml#f1", InvalidReferenceException.class);
    assertRefThrows("/a/b.xml#a b", InvalidReferenceException.class);
  }

  @Test
  public void referencesWithAGuidDifferFromThoseWithout() throws Exception
  {
    MOReference byName = MOReference.create("/a/b.xml");
    MDSGUID guid = new MDSGUIDImpl();
    MOReference byGuid = MOReference.create(byName.getMOName(), guid);
    assertFalse(byName.equals(byGuid));
    // A GUID makes a reference differ from the name-only one; fromString trims the padding, so the
    // padded text gives an equal reference, and blank text gives null.
    assertEquals(byGuid, MOReference.create(byName.getMOName(),
                                            MDSGUID.fromString(" " + guid + " ")));
    assertNull(MDSGUID.fromString(" "));
  }

  private static void assertRefThrows(String ref, Class<?> expected)
  {
    // Only a ReferenceException is caught, and its class must equal the expected one exactly.
    try
    {
      MDSReference.create(ref);
      fail(ref);
    }
    catch (ReferenceException e)
    {
      assertEquals(ref, expected, e.getClass());
    }
  }
}
