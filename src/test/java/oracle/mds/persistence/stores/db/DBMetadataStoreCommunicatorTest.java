/*
 * Tests the database store's communicator against an in-memory H2 database in Oracle mode, with a
 * separate database for each test method. A second JDBC connection stands in for another session.
 * commit() writes transaction and path rows the way these tests expect the repository to record a
 * commit. The listener turns each batch of changes into strings on a blocking queue, which the
 * tests poll with timeouts because polling threads deliver them. Every store made through store()
 * is kept so that close() can release it before the database is dropped.
 */
package oracle.mds.persistence.stores.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.mds.change.ChangeType;
import oracle.mds.change.DocumentChange;
import oracle.mds.internal.persistence.db.DBMSConnection;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * A database store's communicator polls the repository for the documents
 * that another session committed and tells the listeners; one's own save;
 * polling switched off and on; the last store released.
 */
public class DBMetadataStoreCommunicatorTest
{
  /**
   * Supplies the running method's name, which makes each test's database URL distinct.
   */
  @Rule
  public TestName mName = new TestName();

  private String mURL;
  /**
   * Has auto-commit switched off once setup ends, so every row written through commit() stays
   * invisible to the stores until that call commits.
   */
  private Connection mOther;
  /**
   * Each store made by store() is added here, so close() can release it and its polling thread
   * does not outlive the test.
   */
  private final List<DBMetadataStore> mStores = new ArrayList<DBMetadataStore>();
  /**
   * Each listener call adds one list; an empty queue polled with a timeout returns null.
   */
  private final BlockingQueue<List<String>> mHeard = new LinkedBlockingQueue<List<String>>();
  private final MetadataStoreCommunicator.DocumentChangeListener mListener =
    new MetadataStoreCommunicator.DocumentChangeListener()
    {
      public void documentsChanged(List<DocumentChange> changes)
      {
        List<String> texts = new ArrayList<String>();
        for (DocumentChange change : changes)
        {
          // The assertions compare these strings, for example "CREATE /a/b.xml", that is, change
          // type then document name.
          texts.add(change.toString());
        }
        mHeard.add(texts);
      }
    };

  @Before
  public void open() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open. Putting
    // the method name in the URL also lets pollingThreadAlive() pick out this test's polling
    // thread by name.
    mURL = "jdbc:h2:mem:notify_" + mName.getMethodName() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    mOther = DriverManager.getConnection(mURL, "sa", "");
    mOther.createStatement().execute(
      "RUNSCRIPT FROM 'classpath:/oracle/mds/internal/persistence/db/mds-schema.sql'");
    // Two partitions let a commit to partition 2 check that a store of "p1" does not report it.
    mOther.createStatement().execute(
      "INSERT INTO MDS_PARTITIONS(PARTITION_ID, PARTITION_NAME) VALUES (1, 'p1'), (2, 'p2')");
    mOther.setAutoCommit(false); // each commit() below is one transaction
  }

  @After
  public void close() throws Exception
  {
    // Stores are released before the objects are dropped, so no polling thread reads a database
    // whose tables are gone.
    for (DBMetadataStore store : mStores)
    {
      store.release();
    }
    // The database outlives its connections because of DB_CLOSE_DELAY, so its objects are dropped
    // by hand.
    mOther.createStatement().execute("DROP ALL OBJECTS");
    mOther.close();
  }

  /**
   * settings holds key/value pairs that are put after the defaults and so override them, e.g.
   * store(POLLING_INTERVAL_SECS, "1"). An odd count throws ArrayIndexOutOfBoundsException.
   */
  private DBMetadataStore store(String... settings) throws Exception
  {
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("jdbc-url", mURL);
    props.put("jdbc-userid", "sa");
    props.put("jdbc-password", "");
    props.put(DBMetadataStore.PARTITION_NAME, "p1");
    for (int i = 0; i < settings.length; i += 2)
    {
      props.put(settings[i], settings[i + 1]);
    }
    DBMetadataStore store = new DBMetadataStore(props);
    mStores.add(store);
    return store;
  }

  private static void run(Connection conn, String sql, Object... values) throws Exception
  {
    PreparedStatement stmt = conn.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
    {
      // JDBC parameters are numbered from 1.
      stmt.setObject(i + 1, values[i]);
    }
    stmt.executeUpdate();
    stmt.close();
  }

  /** A commit as the repository records it: the transaction, then its path rows. */
  private static void commit(Connection conn, int partition, long cn, Object... docs)
    throws Exception
  {
    // The transaction row goes in before the path rows that carry its CN.
    run(conn, "INSERT INTO MDS_TRANSACTIONS(TXN_PARTITION_ID, TXN_CN) VALUES (?, ?)",
        partition, cn);
    // docs: doc id, name, operation (the new version's PATH_OPERATION, or null for a delete
    // that only ends the current version)
    for (int i = 0; i < docs.length; i += 3)
    {
      // Closes the document's open version by setting its high CN to this commit's CN; a document
      // with no open row is left untouched.
      run(conn, "UPDATE MDS_PATHS SET PATH_HIGH_CN = ? WHERE PATH_PARTITION_ID = ?" +
          " AND PATH_DOCID = ? AND PATH_HIGH_CN IS NULL", cn, partition, docs[i]);
      // A null operation makes this a delete: the old version is closed and no new one is written.
      if (docs[i + 2] != null)
      {
        String name = (String)docs[i + 1];
        // PATH_NAME is the last segment of the full name: "/a/b.xml" gives "b.xml".
        run(conn, "INSERT INTO MDS_PATHS(PATH_PARTITION_ID, PATH_DOCID, PATH_NAME," +
            " PATH_FULLNAME, PATH_TYPE, PATH_LOW_CN, PATH_OPERATION)" +
            " VALUES (?, ?, ?, ?, 'DOCUMENT', ?, ?)",
            partition, docs[i], name.substring(name.lastIndexOf('/') + 1), name, cn,
            docs[i + 2]);
      }
    }
    conn.commit();
  }

  private List<String> heard() throws Exception
  {
    return mHeard.poll(10, TimeUnit.SECONDS);
  }

  /** The changes heard until there are count of them (a poll may fall between two commits). */
  private List<String> heard(int count) throws Exception
  {
    List<String> all = new ArrayList<String>();
    // One deadline covers every poll, so the wait lasts at most about 10 seconds. On timeout fewer
    // than count changes come back, and the equality assertion reports the shortfall.
    long end = System.currentTimeMillis() + 10000;
    while (all.size() < count && System.currentTimeMillis() < end)
    {
      List<String> some = mHeard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (some != null)
      {
        all.addAll(some);
      }
    }
    return all;
  }

  private boolean pollingThreadAlive()
  {
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      // The URL in the name keeps polling threads of other tests' databases from matching.
      if (thread.getName().startsWith("MDSPollingThread") &&
          thread.getName().contains(mURL) && thread.isAlive())
      {
        return true;
      }
    }
    return false;
  }

  private boolean pollingStops() throws Exception
  {
    // Waits up to 200 × 50 ms = 10 s for the thread to end.
    for (int i = 0; i < 200 && pollingThreadAlive(); i++)
    {
      Thread.sleep(50);
    }
    return !pollingThreadAlive();
  }

  @Test
  public void listenerHearsOtherSessionsCommits() throws Exception
  {
    // This commit comes before the store exists and is absent from the expected list.
    commit(mOther, 1, 1, 9L, "/before.xml", 1);
    DBMetadataStore store = store(DBMetadataStore.POLLING_INTERVAL_SECS, "1");
    store.getMetadataStoreCommunicator().addListener(mListener);
    // the first poll (the thread's, right after subscribing, or this one) only reads the last commit
    store.getMetadataStoreCommunicator().signalChanges();

    commit(mOther, 1, 2, 10L, "/a/b.xml", 1);
    // This commit is in partition 2, so the "p1" store hears nothing from it.
    commit(mOther, 2, 3, 20L, "/a/b.xml", 1);
    commit(mOther, 1, 4, 10L, "/a/b.xml", 2, 11L, "/a/c.xml", 1);
    commit(mOther, 1, 5, 10L, "/a/b.xml", null, 11L, "/a/d.xml", 3);
    // Operation 1 is heard as CREATE and 2 as UPDATE; a null operation is heard as DELETE.
    // Document 11 moving from /a/c.xml to /a/d.xml with operation 3 is heard as DELETE of the old
    // name then CREATE of the new one.
    assertEquals(Arrays.asList("CREATE /a/b.xml", "UPDATE /a/b.xml", "CREATE /a/c.xml",
                               "DELETE /a/b.xml", "DELETE /a/c.xml", "CREATE /a/d.xml"),
                 heard(6));
    // With a 1-second interval more polls run in these 1.5 s, and none of them reports a change
    // again.
    assertNull(mHeard.poll(1500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void ownSaveIsMergedWithOthersChanges() throws Exception
  {
    // With external change detection off, no polling thread starts, as the next assertion checks.
    DBMetadataStore store = store(DBMetadataStore.EXTERNAL_CHANGE_DETECTION, "false");
    MetadataStoreCommunicator comm = store.getMetadataStoreCommunicator();
    comm.addListener(mListener);
    assertFalse(pollingThreadAlive());
    comm.signalChanges();

    MetadataStoreConnection own = store.getConnection();
    // Uses the store connection's own JDBC connection, so the next commit is made by the store's
    // session itself.
    Connection ownJdbc = ((DBMSConnection)own).getOrCreateDBConnection();
    commit(mOther, 1, 1, 10L, "/other.xml", 1);
    commit(ownJdbc, 1, 2, 11L, "/mine.xml", 1, 10L, "/other.xml", 2);
    // The expected list puts the other session's earlier CREATE first, then the given changes.
    // /other.xml's update is heard once, not again from the stored rows.
    comm.signalChanges(Arrays.asList(
      new DocumentChange(DocumentName.create("/mine.xml"), ChangeType.CREATE),
      new DocumentChange(DocumentName.create("/other.xml"), ChangeType.UPDATE)), own);
    own.close();
    // An untimed poll works because the listener ran on this thread before signalChanges returned.
    assertEquals(Arrays.asList("CREATE /other.xml", "CREATE /mine.xml", "UPDATE /other.xml"),
                 mHeard.poll());

    // Nothing has been committed since the last read, so the listener is not called.
    comm.signalChanges();
    assertNull(mHeard.poll());

    // the stored changes can't be read: one's own are still told
    MetadataStoreConnection lost = store.getConnection();
    ((DBMSConnection)lost).getOrCreateDBConnection().close();
    // With that connection's JDBC connection closed, the listener hears only the changes passed
    // in.
    comm.signalChanges(Arrays.asList(
      new DocumentChange(DocumentName.create("/lost.xml"), ChangeType.UPDATE)), lost);
    assertEquals(Arrays.asList("UPDATE /lost.xml"), mHeard.poll());
  }

  /** A caller sets the interval and switches polling through the store. */
  @Test
  public void pollingIsSwitchedOffAndOn() throws Exception
  {
    DBMetadataStore store = store();
    MetadataStoreCommunicator comm = store.getMetadataStoreCommunicator();
    store.setPollingInterval(1);
    // Neither 0 nor -5 changes the interval, which stays 1 as the assertion below checks.
    store.setPollingInterval(0);
    store.setPollingInterval(-5);
    assertEquals(1, comm.getPollingInterval());
    comm.addListener(mListener);
    comm.signalChanges();

    // enablePolling returns true here and when enabling after this, but false when polling is
    // already on.
    assertTrue(store.enablePolling(false));
    assertTrue(pollingStops());
    commit(mOther, 1, 1, 10L, "/off.xml", 1);
    // While polling is off, this commit is not heard for 1.5 s.
    assertNull(mHeard.poll(1500, TimeUnit.MILLISECONDS));

    assertTrue(store.enablePolling(true));
    assertFalse(store.enablePolling(true));
    // Switching polling back on reports the commit made while it was off.
    assertEquals(Collections.singletonList("CREATE /off.xml"), heard());
  }

  @Test
  public void releasingTheLastStoreStopsPolling() throws Exception
  {
    DBMetadataStore first = store(DBMetadataStore.POLLING_INTERVAL_SECS, "1");
    DBMetadataStore second = store(DBMetadataStore.POLLING_INTERVAL_SECS, "1");
    MetadataStoreCommunicator comm = first.getMetadataStoreCommunicator();
    // Both stores of one partition share a single communicator.
    assertSame(comm, second.getMetadataStoreCommunicator());
    comm.addListener(mListener);

    first.release();
    // Gives the first release time to act; the thread must still run while the second store holds
    // it.
    Thread.sleep(300);
    assertTrue(pollingThreadAlive());
    second.release();
    assertTrue(pollingStops());
    commit(mOther, 1, 1, 10L, "/gone.xml", 1);
    assertNull(mHeard.poll(1500, TimeUnit.MILLISECONDS));

    // a new store of the same partition resumes polling for the listener still there (S5),
    // which hears what was committed meanwhile
    assertSame(comm, store(DBMetadataStore.POLLING_INTERVAL_SECS, "1")
                       .getMetadataStoreCommunicator());
    // The listener added before both releases hears the commit made while no thread ran.
    assertEquals(Collections.singletonList("CREATE /gone.xml"), heard());
  }

  @Test
  public void pollingRestartsAfterAFailedListener() throws Exception
  {
    // S3: a listener's exception ends the thread; enabling again starts a new one
    DBMetadataStore store = store(DBMetadataStore.POLLING_INTERVAL_SECS, "1");
    DBMetadataStoreCommunicator comm =
      (DBMetadataStoreCommunicator)store.getMetadataStoreCommunicator();
    MetadataStoreCommunicator.DocumentChangeListener failing =
      new MetadataStoreCommunicator.DocumentChangeListener()
      {
        public void documentsChanged(List<DocumentChange> changes)
        {
          throw new IllegalStateException("listener failed");
        }
      };
    comm.addListener(failing);
    comm.signalChanges();
    // The polling thread calls the failing listener, which throws, and the thread is expected to
    // end.
    commit(mOther, 1, 1, 10L, "/a.xml", 1);
    assertTrue(pollingStops());

    // Removing the failing listener first keeps the new thread from ending the same way.
    comm.removeListener(failing);
    assertTrue(comm.enablePolling(true));
    comm.addListener(mListener);
    commit(mOther, 1, 2, 11L, "/b.xml", 1);
    // Only /b.xml is heard: the poll whose listener threw had already read /a.xml.
    assertEquals(Collections.singletonList("CREATE /b.xml"), heard());
  }

  @Test
  public void communicatorCreatedDisabledPollsAtTheDefaultWhenEnabled() throws Exception
  {
    // S4: interval 0 with polling off stayed 0, a busy loop once polling was switched on
    DBMetadataStore store = store(DBMetadataStore.EXTERNAL_CHANGE_DETECTION, "false",
                                  DBMetadataStore.POLLING_INTERVAL_SECS, "0");
    DBMetadataStoreCommunicator comm =
      (DBMetadataStoreCommunicator)store.getMetadataStoreCommunicator();
    // Interval 0 with polling off is replaced by the default, not kept.
    assertEquals(DBMetadataStoreCommunicator.DEFAULT_POLLING_INTERVAL,
                 comm.getPollingInterval());
  }
}
