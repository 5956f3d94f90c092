package oracle.mds.internal.persistence.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.mds.exception.MDSExceptionKey;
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
 * A document read from a URL: a resource of a class loader (a file of a
 * directory or an entry of a jar), a resource of a web application or any
 * other URL. Its modification time is the URL's when the document was found;
 * its content is read from the URL when asked for.
 */
public class URLPDocument implements PDocument
{
  /**
   * Construct the document at a URL.
   * @param store the store that holds it
   * @param name the name of the document
   * @param url where its content is read from
   */
  public URLPDocument(MetadataStore store, DocumentName name, URL url)
  {
    mStore = store;
    mDocumentName = name;
    mURL = url;
    mLastModified = lastModified(url);
  }

  /**
   * @return the URL the content is read from
   */
  public URL getFileURL()
  {
    return mURL;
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
    InputStream in = getInputStream();
    try
    {
      try
      {
        DocumentBuilder builder = sFactory.newDocumentBuilder();
        builder.setErrorHandler(THROWING_HANDLER);
        return builder.parse(in, mURL.toString());
      }
      finally
      {
        in.close();
      }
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
  }

  @Override
  public InputStream getInputStream() throws MDSIOException
  {
    try
    {
      return new BufferedInputStream(mURL.openStream());
    }
    catch (IOException e)
    {
      throw readFailure(e);
    }
  }

  @Override
  public String toString()
  {
    return mDocumentName.getAbsoluteName() + " (" + mURL + ")";
  }

  /**
   * The modification time of a URL's content: a file's time, a jar entry's
   * time, or what the URL's connection says; 0 if it can't be had.
   */
  private static long lastModified(URL url)
  {
    try
    {
      if ("file".equals(url.getProtocol()))
      {
        return new File(url.toURI()).lastModified();
      }
      URLConnection conn = url.openConnection();
      if (conn instanceof JarURLConnection)
      {
        return ((JarURLConnection)conn).getJarEntry().getTime();
      }
      return conn.getLastModified();
    }
    catch (IOException e)
    {
      return 0;
    }
    catch (URISyntaxException e)
    {
      return 0;
    }
  }

  /**
   * Read the start of the content once: the GUID processing instruction
   * before the root element and the root element's name. Content that is not
   * XML has neither.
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
            mGUID = MDSGUID.fromString(reader.getPIData());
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
  private final URL mURL;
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
