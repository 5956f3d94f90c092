package oracle.mds.persistence.stores.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.persistence.file.FileMetadataStoreConnection;
import oracle.mds.internal.persistence.file.FilePDocument;
import oracle.mds.internal.util.FileUtils;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSSensor;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.PartitionName;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PDocument;
import oracle.mds.resource.MDSMessageKey;

/**
 * A metadata store that keeps its documents in directories of the file system.
 */
public class FileMetadataStore extends MetadataStore {

  /**
   * Construct a <code>FileMetadataStore</code> object using the properties in
   * propertyMap.
   * @param propertyMap a map that must contain a value for the
   *                    <code>METADATA_PATH</code> key
   *                    or a <code>MDSException</code> is thrown. The map can also contain a
   *                    partition name, a repository name and a shared app name.
   * @throws MDSException if the properties do not contain a value for key
   *                      <code>METADATA_PATH</code>
   */
  public FileMetadataStore(Map propertyMap) throws MDSException {
    // A missing metadata-path key throws in getXMLPath. A key that maps to null reaches the
    // delegated constructor, which rejects it with METADATAPATH_NULL.
    this(getXMLPath(propertyMap));
    String partition = getPartitionName(propertyMap);

    // A null or blank partition means no partition. A non-blank invalid name throws
    // InvalidReferenceException out of the constructor.
    if (isValidPartitionName(partition)) {
      mPartitionName = partition;
      mPartitionName = mPartitionName.intern();
      mHash = mHash ^ mPartitionName.hashCode();
    }

    mRepositoryName = getRepositoryName(propertyMap);
    mSharedAppName = getSharedAppName(propertyMap);
    // The chained constructor built its key and looked up its communicator before the partition
    // was set. The key is rebuilt here because createKey reads mPartitionName, and the
    // communicator lookup must follow it.
    mKey = createKey(); // for hashing communicator
    mCommunicator = FileMetadataStoreCommunicator.getOrCreateInstance(this); // after key
    createTimers(); // with the repository and partition names
  }

  /**
   * Construct a writable <code>FileMetadataStore</code> object for a path of
   * one or more metadata directories.
   * @param metadataPath The value passed in for METADATA_PATH, which is a top
   *   level directory of metadata. Whether it is the top level of a search path
   *   to a partition (if the partition property is not set) or the top level 
   *   path to a partition directory (if the partition property is set) can't be
   *   determined from the path.
   * @throws MDSException if a file store cannot be constructed from the file
   */
  public FileMetadataStore(String metadataPath)
    throws MDSException {
    this(metadataPath, true);
  }

  /**
   * Construct a writable FileMetadataStore from a metadata path and a
   * partition name.
   * @param metadataPath The specific path to metadata, which may be broken 
   *  into an XML path parent directory, which MDS assumes is the parent of 
   *  a partition directory, although there is no way to verify the assumption
   *  at the time of constructing the object.
   * @param partitionName a String representing the name of a metadata partition
   * @throws MDSException if the path or partition name are invalid.
   */
  public FileMetadataStore(String metadataPath, String partitionName)
    throws MDSException 
  {
    this(metadataPath, partitionName, true);
  }

  public FileMetadataStore(String metadataPath, boolean isWriteEnabled)
    throws MDSException
  {
    // metadataPath - null or blank string is an error
    super(isWriteEnabled);

    // Whitespace-only paths such as "  " are rejected as well as null and "".
    if (metadataPath == null || metadataPath.trim().equals(""))
    {
      throw new MDSException(MDSExceptionKey.METADATAPATH_NULL);
    }
    mMetadataPath = metadataPath;
    mMetadataPath = mMetadataPath.intern(); // for faster equals()
    mHash = mMetadataPath.hashCode(); // cache for fast hashing

    /*
     * Metadata files may be in one or more directories of the path.
     * Only the entries that are existing directories are kept.
     */
    String[] dirs = FileUtils.getPDFilePathDirs(metadataPath);
    List<String> validDirsList = new ArrayList<String>();
    int pathCount = 0;
    // Null entries and entries that are not existing directories are dropped. For example, a path
    // of two directories with one missing keeps one entry.
    for (String pathDir : dirs)
    {
      if (pathDir != null)
      {
        File tmpDir = new File(pathDir);
        if (tmpDir.isDirectory())
        {
          validDirsList.add(pathDir);
          ++pathCount;
        }
      }
    }
    // The path must name at least one existing directory; otherwise construction fails.
    if (pathCount == 0)
    {
      throw new MDSException(null,
                             MDSExceptionKey.PM_INVALID_DIRS_METADATAPATH,
                             new Object[] { metadataPath });
    }
    // Excluded paths are computed from the existing directories only.
    mExcludedPathMap = FileUtils.getExcludedPaths(validDirsList);
    mMetadataPathDirs =
      validDirsList.toArray(new String[0]);
    // The key must be set before getOrCreateInstance, which looks up the shared communicator by
    // this store's key.
    mKey = createKey(); // for hashing communicator
    mCommunicator = FileMetadataStoreCommunicator.getOrCreateInstance(this);
    // The stats timer noun is built from whatever repository and partition names are set when this
    // line runs.
    createTimers();
  }

  /**
   * Construct a FileMetadataStore with both a metadataPath and partition name
   * and whether the store is write enabled.
   * The partition name may be null or the empty string, in which case no
   * partition is set.
   * @param metadataPath The path to the metadata
   * @param partitionName  The name of the partition
   * @param isWriteEnabled whether the store is writable
   * @throws MDSException if a file store cannot be constructed from the file
   */
  public FileMetadataStore(String metadataPath,String partitionName,
                           boolean isWriteEnabled) throws MDSException
  {
    this(metadataPath, isWriteEnabled);

    // Same rules as in the map constructor: blank means no partition, and an invalid name throws.
    if (isValidPartitionName(partitionName))
    {
      mPartitionName = partitionName;
      mPartitionName = mPartitionName.intern();
      mHash = mHash ^ mPartitionName.hashCode();
    }
    // The key changes once a partition is set, so it and the communicator are recomputed.
    mKey = createKey();
    mCommunicator = FileMetadataStoreCommunicator.getOrCreateInstance(this); // after key
    createTimers(); // with the partition name
  }

  /**
   * This method returns the connection to the metadata store.
   * The connection is a <code>FileMetadataStoreConnection</code> that is
   * created on first use and reused afterwards.
   * @return connection associated to this metadata store
   */
  public synchronized MetadataStoreConnection getConnection()
  {
    // Synchronized so only one connection is created. The first call fixes the directories,
    // excluded paths and timers that the connection receives.
    if (mConnection == null)
    {
      mConnection =
          new FileMetadataStoreConnection(this, mMetadataPath, mPartitionName,
                                          mMetadataPathDirs,mExcludedPathMap,
                                          getRepositoryPartitionReadDocumentTimer(),
                                          getRepositoryPartitionWriteDocumentTimer());
    }
    return mConnection;
  }

  /**
   * Compute a hash code for a <code>FileMetadataStore</code>.
   * @return the hash code
   */
  @Override
  public int hashCode()
  {
    // Only the path is hashed. Stores that equals treats as equal (same path and same partition)
    // therefore share a hash. Stores that differ only by partition collide but stay unequal.
    return mMetadataPath.hashCode();
  }

  /**
   * Define equality for <code>FileMetadataStore</code> as having same
   * mMetadataPath and mPartitionName
   * @param obj The object to be compared
   * @return true if the objects are equal
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if ((obj instanceof FileMetadataStore) == false)
    {
      return false;
    }
    FileMetadataStore store = (FileMetadataStore)obj;
    if (mMetadataPath.equals(store.mMetadataPath))
    {
      // A null partition matches only another store whose partition is also null.
      if (mPartitionName != null)
      {
        return mPartitionName.equals(store.mPartitionName);
      }
      else
      {
        return (store.getPartitionName() == null);
      }
    }
    return false;
  }

  /**
   * Return the granularity of timestamps seen on a file system, which is
   * taken to be one second.
   * @return the timestamp granularity in milliseconds
   */
  @Override
  public long getLastModifiedPrecision() {
    // Timestamps are treated as accurate to 1000 ms. Modifications within the same second cannot
    // be told apart.
    return 1000;
  }

  /**
   * Get the <CODE>metadata-path</CODE> property for
   * this <code>FileMetadataStore</code>.
   * @return a <code>File[]</code> corresponding to the valid 
   *         directories
   *         in <code>metadata-path</code>.
   */
  public File[] getMetadataPath() {
    int length = mMetadataPathDirs.length;
    // A new array and new File objects are built on every call.
    File[] metadataPathArray = new File[length];
    for (int i = 0; i < length; i++)
    {
      metadataPathArray[i] = new File(mMetadataPathDirs[i]);
    }
    return metadataPathArray;
  }

  /**
   * Get the partition name for this MDS store.
   * @return the partition name for this metadata store, or null if none
   *         has been set.
   */
  public String getPartitionName() {
    return mPartitionName;
  }

  /**
   * Get the repository name for this MDS store.
   * @return the repository name for this metadata store.
   */
  public String getRepositoryName() {
    return mRepositoryName;
  }

  /**
   * Get the shared app name for this MDS store.
   * @return the shared app name for this metadata store.
   */
  public String getSharedAppName() {
    return mSharedAppName;
  }

  /**
   * Return a description of this metadata store for logging and debugging.
   * @return a String containing a stringified description
   */
  @Override
  public String toString()
  {
      String description =
            super.toString() + " : " +
            sMsgResource.getMessage("FILESTORE_XMLPATH") + " = " + mMetadataPath;
    return description;
  }

  /**
   * Get the MetadataStoreCommunicator for this MetadataStore.
   * @return the <code>FileMetadataStoreCommunicator</code> instance for this
   * <code>FileMetadataStore</code>.
   */
  @Override
  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return mCommunicator;
  }

  /**
   * Given URL for a document, return the corresponding <code>DocumentName</code>
   * @param documentURL a <code>URL</code> for a document found beneath the
   *        partition directory in this <code>MetadataStore</code>
   * @return the <code>DocumentName</code> corresponding to the URL.
   */
  @Override
  protected DocumentName getDocumentName(URL documentURL)
  {
    return FileUtils.getDocumentName(documentURL, mMetadataPathDirs,
                                     getPartitionName(), mExcludedPathMap);
  }

  protected Map getExcludedPathMap()
  {
    return mExcludedPathMap;
  }

  //----------------------------------------------
  // Protected methods for use by any subclasses 
  //----------------------------------------------

  /**
   * Return the metadata path this store was created with.
   * @return the metadata path as a String.
   */
  protected String getMetadataPathAsString() {
    return mMetadataPath;
  }

  protected String[] getMetadataPathDirs() {
    return mMetadataPathDirs;
  }

  /**
   * Return the MDS noun name for this partition for purposes of creating
   * nouns for a stats collector timer: "/oracle", followed by the repository
   * name and the partition name where these are set.
   */
  protected String getRepositoryPartitionNoun() {
    // For example, repository "r" and partition "p" give "/oracle/r/p". With neither set, the noun
    // is "/oracle".
    String nounName = "/oracle";
    if (mRepositoryName != null)
    {
      nounName += "/" + mRepositoryName;
    }
    if (mPartitionName != null)
    {
      nounName += "/" + mPartitionName;
    }
    return nounName;
  }
   
  /**
   * Get the stats collector timer for reading documents in this repository
   * partition.
   * @return the read document timer
   */
  protected MDSTimer getRepositoryPartitionReadDocumentTimer()
  {
    return mRepositoryPartitionReadDocumentTimer;
  }

  /**
   * Get the stats collector timer for writing documents in this repository
   * partition.
   * @return the write document timer
   */
  protected MDSTimer getRepositoryPartitionWriteDocumentTimer()
  {
    return mRepositoryPartitionWriteDocumentTimer;
  }
   
  /**
   * Return the file URL for a document.
   * @param document the document whose URL is returned.
   * @return the URL of the file object associated with the document, or null
   *  if there is no such file.
   * @throws MalformedURLException 
   */
  @Override
  protected URL getURL(PDocument document)
    throws MalformedURLException
  {
    URL documentURL = null;
    File docFile = ((FilePDocument)document).getFileObject();

    // Directories and files that do not exist yield null rather than a URL.
    if (docFile != null && docFile.isFile())
    {
      documentURL = docFile.toURI().toURL();
    }
    return documentURL;
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  //                             PACKAGE METHODS
  //
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Return a list of the two keys that uniquely identify a file metadata store:
   * its partition name and its metadata path.
   * @return a list containing two keys
   */
  List<String> getKey() {
    return mKey;
  }

  // //////////////////////////////////////////////////////////////////////////
  //
  //                             PRIVATE METHODS
  //
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Return the metadata path from the property map.
   * @param propertyMap the Map object from which the XML source path is requested.
   * @return The directory path corresponding to METADATA_PATH
   * @throws MDSException if the property is not found.
   */
  private static String getXMLPath(Map propertyMap) throws MDSException {
    if (!propertyMap.containsKey(METADATA_PATH))
    {
      throw new MDSException(MDSExceptionKey.ERROR_MISSING_PROPERTY,
                             new Object[] {METADATA_PATH});
    }
    return (String)propertyMap.get(METADATA_PATH);
  }

  /**
   * Supply a list of the strings needed to identify a file metadata store:
   * its partition name and its metadata path.
   */
  private List<String> createKey() {
    // Arrays.asList gives a fixed-size list. The partition element may be null. Stores with the
    // same partition and path produce equal keys and so share a communicator.
    return Arrays.asList(new String[] {mPartitionName, mMetadataPath});
  }

  private void createTimers()
  {
    String noun = getRepositoryPartitionNoun();
    if (noun != null)
    {
      mRepositoryPartitionReadDocumentTimer = createTimer(noun,
                        "readDocument", MDSSensor.MDSNounType.PARTITION,
                        MDSMessageKey.PERF_READ_DOCUMENT_DESC);
      mRepositoryPartitionWriteDocumentTimer = createTimer(noun,
                        "writeDocument", MDSSensor.MDSNounType.PARTITION,
                        MDSMessageKey.PERF_SAVE_DOCUMENT_DESC);
    }
    else
    {
      mRepositoryPartitionReadDocumentTimer = READ_DOCUMENT_TIMER;
      mRepositoryPartitionWriteDocumentTimer = WRITE_DOCUMENT_TIMER;
    }
  }

  private static boolean isValidPartitionName(String partitionName)
  throws InvalidReferenceException
  {
    // Null or blank means no partition and returns false. Any other name must pass
    // validatePartitionName, which may throw.
    if (partitionName == null || partitionName.trim().length() ==0)
    {
      return false;
    }
    PartitionName.validatePartitionName(partitionName);
    return true;
  }

  public static final String METADATA_PATH = "metadata-path";

   
  private Map mExcludedPathMap;
  private String mMetadataPath;
  private String mPartitionName;
  private String mRepositoryName;
  private String mSharedAppName;

  private String[] mMetadataPathDirs;
  private MetadataStoreConnection mConnection;
  private MetadataStoreCommunicator mCommunicator;
  /**
   * Rebuilt whenever the partition changes, because the communicator is shared by stores whose
   * keys are equal.
   */
  private List<String> mKey; // for hashing and matching communicator
  private int mHash;
  private MDSTimer mRepositoryPartitionReadDocumentTimer;
  private MDSTimer mRepositoryPartitionWriteDocumentTimer;

  private static final String NOUN_NAME = 
    "/oracle/mds/internal/persistence/file/FileMetadataStoreConnection/";
  /**
   * Shared by every store whose timer noun is null. createTimers falls back to these two timers in
   * that case.
   */
  private static final MDSTimer READ_DOCUMENT_TIMER =
    MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN_NAME, "readDocument",
                         MDSMessageKey.PERF_READ_DOCUMENT_DESC);
  private static final MDSTimer WRITE_DOCUMENT_TIMER =
    MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN_NAME, "writeDocument",
                         MDSMessageKey.PERF_SAVE_DOCUMENT_DESC);
}
