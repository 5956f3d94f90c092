package oracle.mds.internal.persistence.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.mds.internal.util.MDSTimer;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;

import org.w3c.dom.Document;

/**
 * A document of a file store: a file under one of the store's directories.
 * Its modification time is the file's when the document was found; its
 * content is read from the file when asked for, timed by the store's read
 * timer.
 */
public class FilePDocument extends URLPDocument
{
  /**
   * Construct the document for a file.
   * @param store the store that holds it
   * @param name the name of the document
   * @param file its file
   * @param readTimer the timer of reads from the store
   */
  FilePDocument(MetadataStore store, DocumentName name, File file,
                MDSTimer readTimer)
  {
    super(store, name, toURL(file));
    mFile = file;
    mReadTimer = readTimer;
  }

  /**
   * @return the file of this document
   */
  public File getFileObject()
  {
    return mFile;
  }

  @Override
  public Document getDocument() throws MDSIOException
  {
    mReadTimer.start();
    try
    {
      Document doc = super.getDocument();
      mReadTimer.stop();
      return doc;
    }
    finally
    {
      mReadTimer.cleanup();
    }
  }

  private static URL toURL(File file)
  {
    try
    {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  private final File mFile;
  private final MDSTimer mReadTimer;
}
