package oracle.mds.internal.persistence;

import java.io.InputStream;

import javax.xml.namespace.QName;

import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * A document that wraps another document and hands every call on to it.
 * Subclasses change some of the calls; {@link #getDelegatee()} reaches the
 * document of the store that holds it.
 */
public class DelegatingPDocument implements PDocument
{
  /**
   * Construct a document that hands its calls on to another.
   * @param delegatee the wrapped document
   */
  public DelegatingPDocument(PDocument delegatee)
  {
    mDelegatee = delegatee;
  }

  /**
   * @return the wrapped document
   */
  public PDocument getDelegatee()
  {
    return mDelegatee;
  }

  @Override
  public DocumentName getDocumentName()
  {
    return mDelegatee.getDocumentName();
  }

  @Override
  public MetadataStore getMetadataStore()
  {
    return mDelegatee.getMetadataStore();
  }

  @Override
  public long getLastModified()
  {
    return mDelegatee.getLastModified();
  }

  @Override
  public boolean isXML()
  {
    return mDelegatee.isXML();
  }

  @Override
  public QName getDocElemQName()
  {
    return mDelegatee.getDocElemQName();
  }

  @Override
  public MDSGUID getGUID()
  {
    return mDelegatee.getGUID();
  }

  @Override
  public Document getDocument() throws MDSIOException
  {
    return mDelegatee.getDocument();
  }

  @Override
  public InputStream getInputStream() throws MDSIOException
  {
    return mDelegatee.getInputStream();
  }

  @Override
  public String toString()
  {
    return mDelegatee.toString();
  }

  private final PDocument mDelegatee;
}
