package oracle.mds.internal.persistence.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.mds.change.ChangeType;
import oracle.mds.change.DocumentChange;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.util.FileUtils;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreCommunicator;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.stores.file.FileMetadataStore;

import org.w3c.dom.Document;

/**
 * The connection of a <code>FileMetadataStore</code>: document
 * <code>/a/b.xml</code> is the file <code>a/b.xml</code> under a directory of
 * the store's metadata path (under its partition subdirectory when the store
 * has a partition). Reads take the first directory of the path that has the
 * file; new documents go to the first directory. Files under a directory of
 * the path that lies inside another are read only through the inner one.
 * Each write is passed to the store's communicator.
 */
public class FileMetadataStoreConnection extends MetadataStoreConnection
{
  /**
   * Construct the connection of a file store.
   * @param store the store
   * @param metadataPath the metadata path the store was made with
   * @param partition the store's partition, or null
   * @param dirs the existing directories of the metadata path
   * @param excludedPaths for each directory, the directories inside it to
   *        leave out (see <code>FileUtils.getExcludedPaths</code>)
   * @param readTimer the timer of document reads
   * @param writeTimer the timer of document writes
   */
  public FileMetadataStoreConnection(FileMetadataStore store,
                                     String metadataPath, String partition,
                                     String[] dirs, Map excludedPaths,
                                     MDSTimer readTimer, MDSTimer writeTimer)
  {
    super(store);
    mMetadataPath = metadataPath;
    mPartition = partition;
    mDirs = dirs;
    mExcludedPaths = excludedPaths;
    mReadTimer = readTimer;
    mWriteTimer = writeTimer;
  }

  @Override
  public PDocument getDocument(PContext pContext, DocumentName name)
  {
    String absName = name.getAbsoluteName();
    for (String dir : mDirs)
    {
      File file =
        FileUtils.getDocumentFile(FileUtils.getDocumentRoot(dir, mPartition),
                                  absName);
      if (file.isFile() && !FileUtils.isExcluded(file, dir, mExcludedPaths))
      {
        return new FilePDocument(getMetadataStore(), name, file, mReadTimer);
      }
    }
    return null;
  }

  @Override
  public List<DocumentName> listDocuments(PContext pContext,
                                          String packagePath)
  {
    String prefix = packagePath.endsWith("/") ? packagePath : packagePath + "/";
    Map<String, DocumentName> names = new TreeMap<String, DocumentName>();
    for (String dir : mDirs)
    {
      File root = FileUtils.getDocumentRoot(dir, mPartition);
      File pkgDir = ("/".equals(prefix)) ? root :
        FileUtils.getDocumentFile(root, prefix.substring(0, prefix.length() - 1));
      addDocuments(pkgDir, prefix, dir, names);
    }
    return new ArrayList<DocumentName>(names.values());
  }

  @Override
  public PDocument createDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    checkWritable(name);
    if (getDocument(pContext, name) != null)
    {
      throw new MDSIOException(MDSExceptionKey.PM_DOC_ALREADY_EXISTS,
                               name.getAbsoluteName());
    }
    File file =
      FileUtils.getDocumentFile(FileUtils.getDocumentRoot(mDirs[0], mPartition),
                                name.getAbsoluteName());
    File parent = file.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs())
    {
      throw new MDSIOException(MDSExceptionKey.PM_WRITE_DOC_FAILED,
                               name.getAbsoluteName());
    }
    write(name, file, content);
    signal(name, ChangeType.CREATE);
    return new FilePDocument(getMetadataStore(), name, file, mReadTimer);
  }

  @Override
  public PDocument updateDocument(PContext pContext, DocumentName name,
                                  Document content)
    throws MDSIOException
  {
    checkWritable(name);
    FilePDocument doc = getExistingDocument(pContext, name);
    write(name, doc.getFileObject(), content);
    signal(name, ChangeType.UPDATE);
    return new FilePDocument(getMetadataStore(), name, doc.getFileObject(),
                             mReadTimer);
  }

  @Override
  public void deleteDocument(PContext pContext, DocumentName name)
    throws MDSIOException
  {
    checkWritable(name);
    FilePDocument doc = getExistingDocument(pContext, name);
    if (!doc.getFileObject().delete())
    {
      throw new MDSIOException(MDSExceptionKey.PM_WRITE_DOC_FAILED,
                               name.getAbsoluteName());
    }
    signal(name, ChangeType.DELETE);
  }

  @Override
  public String toString()
  {
    return "FileMetadataStoreConnection " + mMetadataPath +
      ((mPartition == null) ? "" : " partition " + mPartition);
  }

  /**
   * Add the documents under a directory, as names under a package, to the
   * map unless an earlier directory of the path gave them.
   */
  private void addDocuments(File pkgDir, String prefix, String dir,
                            Map<String, DocumentName> names)
  {
    File[] files = pkgDir.listFiles();
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      if (FileUtils.isExcluded(file, dir, mExcludedPaths))
      {
        continue;
      }
      String absName = prefix + file.getName();
      if (file.isDirectory())
      {
        addDocuments(file, absName + "/", dir, names);
      }
      else if (!names.containsKey(absName))
      {
        try
        {
          names.put(absName, DocumentName.create(absName));
        }
        catch (ReferenceException e)
        {
          // a file whose name is not a document name is not a document
        }
      }
    }
  }

  private FilePDocument getExistingDocument(PContext pContext,
                                            DocumentName name)
    throws MDSIOException
  {
    FilePDocument doc = (FilePDocument)getDocument(pContext, name);
    if (doc == null)
    {
      throw new MDSIOException(MDSExceptionKey.PM_DOC_NOT_EXIST,
                               name.getAbsoluteName());
    }
    return doc;
  }

  private void checkWritable(DocumentName name)
    throws MDSIOException
  {
    if (!getMetadataStore().isWriteEnabled())
    {
      throw new MDSIOException(MDSExceptionKey.PM_STORE_READ_ONLY,
                               name.getAbsoluteName(), mMetadataPath);
    }
  }

  private void write(DocumentName name, File file, Document content)
    throws MDSIOException
  {
    mWriteTimer.start();
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(new DOMSource(content), new StreamResult(file));
      mWriteTimer.stop();
    }
    catch (TransformerException e)
    {
      throw new MDSIOException(e, MDSExceptionKey.PM_WRITE_DOC_FAILED,
                               name.getAbsoluteName());
    }
    finally
    {
      mWriteTimer.cleanup();
    }
  }

  private void signal(DocumentName name, ChangeType changeType)
  {
    MetadataStoreCommunicator communicator =
      getMetadataStore().getMetadataStoreCommunicator();
    if (communicator != null)
    {
      communicator.signalChanges(
        Collections.singletonList(new DocumentChange(name, changeType)), this);
    }
  }

  private final String mMetadataPath;
  private final String mPartition;
  private final String[] mDirs;
  private final Map mExcludedPaths;
  private final MDSTimer mReadTimer;
  private final MDSTimer mWriteTimer;
}
