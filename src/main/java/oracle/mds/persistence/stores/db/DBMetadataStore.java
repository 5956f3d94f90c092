package oracle.mds.persistence.stores.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.db.ConnectionManager;
import oracle.mds.internal.persistence.db.DBStoreUtils;
import oracle.mds.internal.persistence.db.DatabaseContext;
import oracle.mds.internal.persistence.db.shredded.ShreddedDBMSConnection;
import oracle.mds.internal.persistence.db.shredded.ShreddedReposConstants;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;

/**
 * A metadata store that keeps its documents in one partition of a repository
 * database. Its communicator polls the repository for the documents that
 * others changed (see {@link #EXTERNAL_CHANGE_DETECTION}); documents are not
 * read or written through its connections here.
 */
public class DBMetadataStore extends MetadataStore
{
  /**
   * Construct a <code>DBMetadataStore</code> from its properties: those of
   * {@link DatabaseContext} (a JDBC URL with user and password, or a
   * DataSource; the connection manager class; retry), the partition name
   * (required), and optionally {@link #EXTERNAL_CHANGE_DETECTION} and
   * {@link #POLLING_INTERVAL_SECS}, as Boolean and Integer or as their texts.
   * The settings of change detection are those of the first store of the
   * same database and partition.
   * @param propertyMap the properties
   * @throws MDSException ERROR_MISSING_PROPERTY without a partition name,
   *         FAILED_TO_INSTANTIATE_CONNMGR if no connection manager can be
   *         made (such as without a JDBC URL or DataSource)
   */
  public DBMetadataStore(Map propertyMap) throws MDSException
  {
    super(true);
    mPartitionName = getPartitionName(propertyMap);
    if (mPartitionName == null || mPartitionName.trim().length() == 0)
    {
      throw new MDSException(MDSExceptionKey.ERROR_MISSING_PROPERTY,
                             new Object[] { PARTITION_NAME });
    }
    mProperties = new HashMap<String, Object>(propertyMap);
    mDatabaseContext = new DatabaseContext(mProperties);
    mConnectionManager = DBStoreUtils.getConnectionManager(mDatabaseContext);
    mKey = Arrays.asList(new String[] { mPartitionName,
                                        mDatabaseContext.getStringKey() });

    Object enabled = propertyMap.get(EXTERNAL_CHANGE_DETECTION);
    Object interval = propertyMap.get(POLLING_INTERVAL_SECS);
    mCommunicator = DBMetadataStoreCommunicator.getOrCreateInstance(this,
      (enabled == null) ? null : Boolean.valueOf(enabled.toString()),
      (interval == null) ? null : Integer.valueOf(interval.toString().trim()));
  }

  /**
   * Return a new connection to the store's partition; the caller closes it.
   * @return the connection
   */
  public MetadataStoreConnection getConnection()
  {
    return new ShreddedDBMSConnection(this, mConnectionManager, mPartitionName);
  }

  /**
   * @return how the store reaches its repository database
   */
  public DatabaseContext getDatabaseContext()
  {
    return mDatabaseContext;
  }

  /**
   * Return one of the properties the store was built with. Without a
   * "dbrepos.version" property, the repository's version is that of the
   * layout the library's schema creates.
   * @param name the name of the property
   * @return its value, or null
   */
  public Object getInternalProperty(String name)
  {
    Object value = mProperties.get(name);
    if (value == null && ShreddedReposConstants.REPOS_VER_PROP.equals(name))
    {
      value = ShreddedReposConstants.SCHEMA_REPOS_VERSION;
    }
    return value;
  }

  /**
   * @return the communicator shared by the stores of the same database and
   *         partition
   */
  @Override
  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return mCommunicator;
  }

  /**
   * Set the seconds between polls of the store's communicator; values that
   * are not positive are ignored.
   * @param seconds the seconds between polls
   */
  public void setPollingInterval(int seconds)
  {
    ((DBMetadataStoreCommunicator)mCommunicator).setPollingInterval(seconds);
  }

  /**
   * Switch the polling of the store's communicator on or off; changes
   * committed while it is off are reported once it is on again.
   * @param shouldEnable whether the communicator polls
   * @return true if the state changed
   */
  public boolean enablePolling(boolean shouldEnable)
  {
    return ((DBMetadataStoreCommunicator)mCommunicator).enablePolling(shouldEnable);
  }

  /**
   * Release the store: it is no longer used to look for changes, and when
   * it is the last store of its communicator, polling stops.
   */
  public void release()
  {
    // Not synchronized on the store: the polling thread asks isReleased
    // while it holds the communicator, which the unregistering takes.
    if (!mReleased)
    {
      mReleased = true;
      ((DBMetadataStoreCommunicator)mCommunicator).unregisterStoreWithCommunicator(this);
    }
  }

  /**
   * @return true once {@link #release()} was called
   */
  public boolean isReleased()
  {
    return mReleased;
  }

  /**
   * Return the key that identifies the store's partition of its repository:
   * the partition name and the database (URL or DataSource, and user).
   * @return a list of the two
   */
  List<String> getKey()
  {
    return mKey;
  }

  /**
   * Name of the store property that tells whether the communicator polls for
   * documents changed by others (Boolean or "true"/"false"; default true).
   */
  public static final String EXTERNAL_CHANGE_DETECTION = "external-change-detection";
  /**
   * Name of the store property that gives the seconds between polls
   * (Integer or its text; default 30).
   */
  public static final String POLLING_INTERVAL_SECS = "polling-interval-secs";

  private final String mPartitionName;
  private final Map<String, Object> mProperties;
  private final DatabaseContext mDatabaseContext;
  private final ConnectionManager mConnectionManager;
  private final List<String> mKey;
  private final MetadataStoreCommunicator mCommunicator;
  private volatile boolean mReleased;
}
