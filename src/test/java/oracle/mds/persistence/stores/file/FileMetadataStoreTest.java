/*
 * Tests the file store over temporary directories. It is built from a property map or from path
 * strings and used as callers use it. A document is read, created, updated, deleted and listed
 * through its connection, while the communicator hears the writes. Other tests cover a read-only
 * store refusing writes, the error keys for missing or existing documents and bad constructor
 * input, nested directories, and a namespace choosing between stores. Helpers write and read UTF-8
 * files and check the key of an expected MDSException or MDSIOException.
 */
package oracle.mds.persistence.stores.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.mds.change.DocumentChange;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.persistence.NamespaceRules;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * A file store over directories, read and written through its connection.
 */
public class FileMetadataStoreTest
{
  /**
   * A fresh temporary directory per test, deleted afterwards.
   */
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * As a caller uses it: a store made from its properties over two
   * directories and a partition; read, create, update, delete, list; the
   * communicator hears the writes.
   */
  @Test
  public void readAndWriteThroughConnection() throws Exception
  {
    File d1 = mTmp.newFolder("d1");
    File d2 = mTmp.newFolder("d2");
    // The file sits under partition directory p, and its processing instruction carries the GUID
    // read back as "G1".
    write(d2, "p/a/b.xml",
          "<?oracle.mds.mdsguid G1 ?><page xmlns='urn:t'><x id='x1'/></page>");
    // Same name as a document but outside p, so getDocument() for /a/outside.xml returns null.
    write(d2, "a/outside.xml", "<page/>"); // not in the partition

    Map<String, String> props = new HashMap<String, String>();
    // Three entries joined by the platform separator, the middle one missing. getMetadataPath()
    // then has length 2, so the missing directory is dropped.
    props.put(FileMetadataStore.METADATA_PATH,
              d1 + File.pathSeparator + mTmp.getRoot() + "/missing" +
              File.pathSeparator + d2);
    props.put("partition-name", "p");
    FileMetadataStore store = new FileMetadataStore(props);
    assertEquals(2, store.getMetadataPath().length);
    assertEquals("p", store.getPartitionName());

    MetadataStoreCommunicator comm = store.getMetadataStoreCommunicator();
    assertTrue(comm instanceof FileMetadataStoreCommunicator);
    final List<DocumentChange> heard = new ArrayList<DocumentChange>();
    // Collects changes in order; the final check expects CREATE, UPDATE, then DELETE.
    comm.addListener(changes -> heard.addAll(changes));

    MetadataStoreConnection conn = store.getConnection();
    // A null context is passed to every call in these tests.
    PContext ctx = null;
    DocumentName ab = DocumentName.create("/a/b.xml");
    PDocument doc = conn.getDocument(ctx, ab);
    assertEquals(new QName("urn:t", "page"), doc.getDocElemQName());
    assertEquals("G1", doc.getGUID().toString());
    assertTrue(doc.isXML());
    assertSame(store, doc.getMetadataStore());
    assertEquals("x1", ((org.w3c.dom.Element)doc.getDocument()
                        .getDocumentElement().getFirstChild()).getAttribute("id"));
    assertNull(conn.getDocument(ctx, DocumentName.create("/a/outside.xml")));

    // create goes to the first directory, under the partition
    DocumentName cd = DocumentName.create("/a/c.xml");
    Document content = doc.getDocument();
    content.getDocumentElement().setAttribute("v", "1");
    conn.createDocument(ctx, cd, content);
    // The new file lands in d1 under p, though the existing document lives in d2.
    assertTrue(new File(d1, "p/a/c.xml").isFile());

    // update rewrites the file where the document is
    content.getDocumentElement().setAttribute("v", "2");
    conn.updateDocument(ctx, ab, content);
    assertEquals("2", conn.getDocument(ctx, ab).getDocument()
                          .getDocumentElement().getAttribute("v"));
    // The update rewrites d2's file and leaves no copy in d1.
    assertFalse(new File(d1, "p/a/b.xml").exists());

    // Listing "/" returns documents under /a, so subdirectories are included, in the order b then
    // c.
    assertEquals(Arrays.asList(ab, cd), conn.listDocuments(ctx, "/"));
    conn.deleteDocument(ctx, cd);
    assertNull(conn.getDocument(ctx, cd));
    assertEquals(Arrays.asList(ab), conn.listDocuments(ctx, "/a"));

    assertEquals("[CREATE /a/c.xml, UPDATE /a/b.xml, DELETE /a/c.xml]",
                 heard.toString());
  }

  /**
   * A store made read-only refuses every write and leaves its files as they
   * are.
   */
  @Test
  public void readOnlyStoreRefusesWrites() throws Exception
  {
    File dir = mTmp.newFolder("ro");
    write(dir, "a/b.xml", "<page/>");
    // The false argument makes the store read-only, as the refused writes below show.
    FileMetadataStore store = new FileMetadataStore(dir.getPath(), false);
    MetadataStoreConnection conn = store.getConnection();
    DocumentName ab = DocumentName.create("/a/b.xml");
    Document content = conn.getDocument(null, ab).getDocument();
    content.getDocumentElement().setAttribute("v", "1");

    expectIO(() -> conn.updateDocument(null, ab, content),
             MDSExceptionKey.PM_STORE_READ_ONLY);
    expectIO(() -> conn.createDocument(null, DocumentName.create("/a/n.xml"),
                                       content),
             MDSExceptionKey.PM_STORE_READ_ONLY);
    expectIO(() -> conn.deleteDocument(null, ab),
             MDSExceptionKey.PM_STORE_READ_ONLY);
    // The file's text is unchanged, byte for byte.
    assertEquals("<page/>", read(dir, "a/b.xml"));
    assertFalse(new File(dir, "a/n.xml").exists());
  }

  /**
   * A missing document reads as null; updating or deleting it fails, and
   * creating a document that exists fails.
   */
  @Test
  public void missingAndExistingDocuments() throws Exception
  {
    File dir = mTmp.newFolder("m");
    write(dir, "a/b.xml", "<page/>");
    MetadataStoreConnection conn =
      new FileMetadataStore(dir.getPath()).getConnection();
    DocumentName missing = DocumentName.create("/a/none.xml");
    DocumentName ab = DocumentName.create("/a/b.xml");
    Document content = conn.getDocument(null, ab).getDocument();

    assertNull(conn.getDocument(null, missing));
    // A missing document's last-modified time is -1.
    assertEquals(-1, conn.getLastModified(null, missing));
    expectIO(() -> conn.updateDocument(null, missing, content),
             MDSExceptionKey.PM_DOC_NOT_EXIST);
    expectIO(() -> conn.deleteDocument(null, missing),
             MDSExceptionKey.PM_DOC_NOT_EXIST);
    expectIO(() -> conn.createDocument(null, ab, content),
             MDSExceptionKey.PM_DOC_ALREADY_EXISTS);
    // The unclosed tag makes the file unparsable. The expected failure may come from either call
    // in the lambda.
    write(dir, "a/bad.xml", "<page>");
    expectIO(() -> conn.getDocument(null, DocumentName.create("/a/bad.xml"))
                       .getDocument(),
             MDSExceptionKey.PM_READ_DOC_FAILED);
  }

  /**
   * The constructors' errors: no path, no existing directory, no path
   * property, a bad partition name.
   */
  @Test
  public void constructorErrors() throws Exception
  {
    // The cast selects the single-String constructor.
    expect(() -> new FileMetadataStore((String)null),
           MDSExceptionKey.METADATAPATH_NULL);
    // A blank path is refused like a null one.
    expect(() -> new FileMetadataStore("  ", "p"),
           MDSExceptionKey.METADATAPATH_NULL);
    // A map whose path key maps to null gives the same key as a null path.
    expect(() -> new FileMetadataStore(new HashMap<String, String>()
                   {{ put(FileMetadataStore.METADATA_PATH, null); }}),
           MDSExceptionKey.METADATAPATH_NULL);
    // One entry is missing and the other is a plain file, so the path holds no usable directory.
    expect(() -> new FileMetadataStore(mTmp.getRoot() + "/no" +
                                       File.pathSeparator +
                                       mTmp.newFile("plain")),
           MDSExceptionKey.PM_INVALID_DIRS_METADATAPATH);
    // An empty map lacks the path property, which is a different error from a null value.
    expect(() -> new FileMetadataStore(new HashMap<String, String>()),
           MDSExceptionKey.ERROR_MISSING_PROPERTY);
    try
    {
      // A partition name containing "/" is refused with InvalidReferenceException, not an
      // MDSException, hence its own try block.
      new FileMetadataStore(mTmp.getRoot().getPath(), "a/b", true);
      fail("bad partition accepted");
    }
    catch (InvalidReferenceException e)
    {
      // expected
    }
    // a blank partition means none
    assertNull(new FileMetadataStore(mTmp.getRoot().getPath(), " ")
               .getPartitionName());
  }

  /**
   * With a directory of the path inside another, each document has one name:
   * the inner directory's files are not read again through the outer one. The
   * first directory holding a name wins.
   */
  @Test
  public void nestedAndShadowedDirectories() throws Exception
  {
    File outer = mTmp.newFolder("outer");
    File inner = new File(outer, "inner");
    write(inner, "x.xml", "<inner/>");
    write(outer, "x.xml", "<outer/>");
    // inner comes first in the path, so its x.xml wins over outer's.
    FileMetadataStore store =
      new FileMetadataStore(inner + File.pathSeparator + outer);
    MetadataStoreConnection conn = store.getConnection();
    assertEquals("inner", conn.getDocument(null, DocumentName.create("/x.xml"))
                              .getDocElemQName().getLocalPart());
    // inner's files are not visible again under /inner through outer.
    assertNull(conn.getDocument(null, DocumentName.create("/inner/x.xml")));
    assertEquals(Arrays.asList(DocumentName.create("/x.xml")),
                 conn.listDocuments(null, "/"));
  }

  /**
   * The persistence manager reads a document from the store of the longest
   * namespace that covers its name.
   */
  @Test
  public void namespaceChoosesStore() throws Exception
  {
    File d1 = mTmp.newFolder("n1");
    File d2 = mTmp.newFolder("n2");
    write(d1, "a/b/c.xml", "<one/>");
    write(d2, "a/b/c.xml", "<two/>");
    NamespaceRules rules = new NamespaceRules();
    rules.addNamespace("/", new FileMetadataStore(d1.getPath()));
    rules.addNamespace("/a/b/", new FileMetadataStore(d2.getPath()));
    // "/a/bb" starts with "/a/b" as text but does not cover /a/b/c.xml. "/a/b/" is the longest
    // namespace that does, so its store's "two" is read.
    rules.addNamespace("/a/bb", new FileMetadataStore(d1.getPath()));
    InternalPManager pm = new InternalPManager(rules);
    assertEquals("two", pm.getDocument(pm.createPContext(),
                                       DocumentName.create("/a/b/c.xml"))
                          .getDocElemQName().getLocalPart());
  }

  /**
   * Lets lambdas throw checked exceptions, which Runnable cannot.
   */
  private interface Call
  {
    void run() throws Exception;
  }

  private static void expect(Call call, MDSExceptionKey key) throws Exception
  {
    try
    {
      call.run();
      // fail throws an AssertionError, which the catch below does not take.
      fail("no " + key);
    }
    catch (MDSException e)
    {
      assertEquals(key, e.getKey());
    }
  }

  private static void expectIO(Call call, MDSExceptionKey key) throws Exception
  {
    try
    {
      call.run();
      fail("no " + key);
    }
    catch (MDSIOException e)
    {
      assertEquals(key, e.getKey());
    }
  }

  private static void write(File dir, String path, String text) throws Exception
  {
    File f = new File(dir, path);
    // Creates directories such as "p/a" before the file is written.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File dir, String path) throws Exception
  {
    return new String(Files.readAllBytes(new File(dir, path).toPath()),
                      StandardCharsets.UTF_8);
  }
}
