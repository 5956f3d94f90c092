/*
 * Checks DBDependency's writes to MDS_DEPENDENCIES and its marking of untyped dependencies as
 * removed, on a schema loaded by RUNSCRIPT into an H2 database reached through a manager built by
 * ConnectionManagerTest.context. Before each test, MDS_PATHS gets two partition-1 documents: docid
 * 10 with a null high CN and docid 11 with high CN 5. Afterwards all objects are dropped, because
 * the named in-memory database outlives its connections.
 */
package oracle.mds.internal.persistence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.mds.core.MOReference;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.dependency.Dependency;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.naming.Id;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dependencies written to MDS_DEPENDENCIES and untyped ones marked removed.
 */
public class DBDependencyTest
{
  /**
   * The parent is referenced by this GUID, and the stored row must carry it back unchanged.
   */
  private static final String GUID = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";

  private ConnectionManager mMgr;
  private Connection mConn;

  @Before
  public void open() throws Exception
  {
    mMgr = ConnectionManagerFactory.createConnectionManager(
      ConnectionManagerTest.context("deps", null, null));
    mConn = mMgr.getConnection();
    mConn.createStatement().execute(
      "RUNSCRIPT FROM 'classpath:/oracle/mds/internal/persistence/db/mds-schema.sql'");
    // old.xml has a high CN of 5, and missingOrDeletedDocument shows such a document counts as not
    // in the repository.
    mConn.createStatement().execute(
      "INSERT INTO MDS_PATHS(PATH_PARTITION_ID, PATH_DOCID, PATH_NAME, PATH_FULLNAME, PATH_TYPE," +
      " PATH_HIGH_CN) VALUES (1, 10, 'b.xml', '/a/b.xml', 'DOCUMENT', NULL)," +
      " (1, 11, 'old.xml', '/a/old.xml', 'DOCUMENT', 5)");
  }

  @After
  public void close() throws Exception
  {
    mConn.createStatement().execute("DROP ALL OBJECTS");
    mMgr.closeConnection(mConn);
  }

  /**
   * An untyped dependency has only a child id and a parent: no parent local ref, no roles, and a
   * false flag.
   */
  private static Dependency untyped(String childId, String parent) throws Exception
  {
    return new Dependency(Id.create(childId), MOReference.create(parent), null, null, null, false);
  }

  /**
   * Each row is its ten columns joined by spaces, with SQL nulls as "null", ordered by partition,
   * child docid and child local ref. For example, the typed row reads "1 10 c1 /a/p.xml e1 owner
   * owned N -1 null".
   */
  private List<String> rows() throws Exception
  {
    ResultSet rs = mConn.createStatement().executeQuery(
      "SELECT DEP_PARTITION_ID, DEP_CHILD_DOCID, DEP_CHILD_LOCALREF, DEP_PARENT_DOCNAME," +
      " DEP_PARENT_LOCALREF, DEP_TOPARENT_ROLE, DEP_TOCHILD_ROLE, DEP_GUID_REFERENCE," +
      " DEP_LOW_CN, DEP_HIGH_CN FROM MDS_DEPENDENCIES ORDER BY 1, 2, 3");
    List<String> rows = new ArrayList<String>();
    while (rs.next())
    {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= 10; i++)
      {
        row.append(i > 1 ? " " : "").append(rs.getString(i));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  public void typedAndUntypedRowsThenRemoveUntyped() throws Exception
  {
    Dependency typed = new Dependency(Id.create("c1"), MOReference.create("/a/p.xml"),
                                      Id.create("e1"), "owner", "owned", false);
    // This dependency has no child id and points at its parent by GUID with the flag true. It is
    // stored with the GUID in the parent docname column, DEP_GUID_REFERENCE Y and toParent role
    // "uses".
    Dependency byGuid = new Dependency(null, MOReference.create(
                                         MOReference.create("/a/q.xml").getMOName(),
                                         MDSGUID.fromString(GUID)),
                                       null, "uses", null, true);
    // The first argument is the child docid (10) and the last is the partition id (1).
    DBDependency.insertDependencies(10, Arrays.asList(typed, byGuid), mConn, mMgr, 1);
    DBDependency.insertUntypedDependencies(10, Arrays.asList(untyped("c3", "/a/r.xml")),
                                           mConn, mMgr, 1);
    // The same parent in partition 2 keeps its own row.
    DBDependency.insertUntypedDependencies(10, Arrays.asList(untyped("c4", "/a/r.xml")),
                                           mConn, mMgr, 2);
    // An empty list writes nothing.
    DBDependency.insertDependencies(10, new ArrayList<Dependency>(), mConn, mMgr, 1);

    // Only untyped rows of /a/b.xml in partition 1 are marked removed. c3's high CN goes from null
    // to -1, while the typed rows and c4 in partition 2 keep a null high CN; every inserted row
    // has low CN -1.
    DBDependency.removeAllUntypedDependencies(MOReference.create("/a/b.xml").getMOName(),
                                              new BaseReposAccess(mConn, mMgr, 1));
    mMgr.commit(mConn);
    assertEquals(Arrays.asList(
      "1 10 null " + GUID + " null uses null Y -1 null",
      "1 10 c1 /a/p.xml e1 owner owned N -1 null",
      "1 10 c3 /a/r.xml null null null N -1 -1",
      "2 10 c4 /a/r.xml null null null N -1 null"), rows());
  }

  @Test
  public void missingOrDeletedDocument() throws Exception
  {
    // none.xml has no path row and old.xml has a high CN, so both raise
    // PM_READ_DOC_NOT_EXIST_IN_REPOS.
    for (String name : new String[] { "/a/none.xml", "/a/old.xml" })
    {
      try
      {
        DBDependency.removeAllUntypedDependencies(MOReference.create(name).getMOName(),
                                                  new BaseReposAccess(mConn, mMgr, 1));
        fail(name);
      }
      catch (MDSIOException e)
      {
        assertEquals(MDSExceptionKey.PM_READ_DOC_NOT_EXIST_IN_REPOS, e.getKey());
      }
    }
    // the document is in partition 1 only
    assertEquals(-1L, new BaseReposAccess(mConn, mMgr, 2).getDocumentID("/a/b.xml", "DOCUMENT"));
  }
}
