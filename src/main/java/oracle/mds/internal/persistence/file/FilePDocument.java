package oracle.mds.internal.persistence.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A document of a file store: a file under one of the store's directories.
 * Its modification time is the file's when the document was found; its
 * content is read from the file when asked for.
 */
public class FilePDocument implements PDocument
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
    mStore = store;
    mDocumentName = name;
    mFile = file;
    mReadTimer = readTimer;
    mLastModified = file.lastModified();
  }

  /**
   * @return the file of this document
   */
  public File getFileObject()
  {
    return mFile;
  }

  @Override
  public DocumentName getDocumentName()
  {
    return mDocumentName;
  }

  @Override
  public MetadataStore getMetadataStore()
  {
    return mStore;
  }

  @Override
  public long getLastModified()
  {
    return mLastModified;
  }

  @Override
  public boolean isXML()
  {
    scanProlog();
    return mRootQName != null;
  }

  @Override
  public QName getDocElemQName()
  {
    scanProlog();
    return mRootQName;
  }

  @Override
  public MDSGUID getGUID()
  {
    scanProlog();
    return mGUID;
  }

  @Override
  public Document getDocument() throws MDSIOException
  {
    mReadTimer.start();
    try
    {
      DocumentBuilder builder = sFactory.newDocumentBuilder();
      builder.setErrorHandler(THROWING_HANDLER);
      Document doc;
      InputStream in = getInputStream();
      try
      {
        doc = builder.parse(in, mFile.toURI().toString());
      }
      finally
      {
        in.close();
      }
      mReadTimer.stop();
      return doc;
    }
    catch (ParserConfigurationException e)
    {
      throw readFailure(e);
    }
    catch (SAXException e)
    {
      throw readFailure(e);
    }
    catch (IOException e)
    {
      throw readFailure(e);
    }
    finally
    {
      mReadTimer.cleanup();
    }
  }

  @Override
  public InputStream getInputStream() throws MDSIOException
  {
    try
    {
      return new BufferedInputStream(new FileInputStream(mFile));
    }
    catch (IOException e)
    {
      throw readFailure(e);
    }
  }

  @Override
  public String toString()
  {
    return mDocumentName.getAbsoluteName() + " (" + mFile + ")";
  }

  /**
   * Read the start of the file once: the GUID processing instruction before
   * the root element and the root element's name. A file that is not XML has
   * neither.
   */
  private synchronized void scanProlog()
  {
    if (mScanned)
    {
      return;
    }
    mScanned = true;
    try
    {
      InputStream in = getInputStream();
      XMLStreamReader reader = null;
      try
      {
        reader = sInputFactory.createXMLStreamReader(in);
        while (reader.hasNext())
        {
          int event = reader.next();
          if (event == XMLStreamReader.PROCESSING_INSTRUCTION &&
              GUID_PI_TARGET.equals(reader.getPITarget()) && mGUID == null)
          {
            String data = reader.getPIData();
            mGUID = MDSGUID.fromString(data);
          }
          else if (event == XMLStreamReader.START_ELEMENT)
          {
            mRootQName = reader.getName();
            break;
          }
        }
      }
      finally
      {
        if (reader != null)
        {
          reader.close();
        }
        in.close();
      }
    }
    catch (XMLStreamException e)
    {
      mRootQName = null;
      mGUID = null;
    }
    catch (IOException e)
    {
      mRootQName = null;
      mGUID = null;
    }
    catch (MDSIOException e)
    {
      mRootQName = null;
      mGUID = null;
    }
  }

  private MDSIOException readFailure(Exception cause)
  {
    return new MDSIOException(cause, MDSExceptionKey.PM_READ_DOC_FAILED,
                              mDocumentName.getAbsoluteName());
  }

  private final MetadataStore mStore;
  private final DocumentName mDocumentName;
  private final File mFile;
  private final MDSTimer mReadTimer;
  private final long mLastModified;
  private boolean mScanned;
  private QName mRootQName;
  private MDSGUID mGUID;

  /** Reports parse errors only by the exception thrown, not on stderr. */
  private static final ErrorHandler THROWING_HANDLER = new ErrorHandler()
  {
    public void warning(SAXParseException e)
    {
    }

    public void error(SAXParseException e) throws SAXException
    {
      throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
      throw e;
    }
  };
  private static final DocumentBuilderFactory sFactory;
  private static final XMLInputFactory sInputFactory =
    XMLInputFactory.newInstance();
  static
  {
    sFactory = DocumentBuilderFactory.newInstance();
    sFactory.setNamespaceAware(true);
  }
}
