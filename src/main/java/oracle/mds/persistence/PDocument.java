package oracle.mds.persistence;

import java.io.InputStream;

import javax.xml.namespace.QName;

import oracle.mds.naming.DocumentName;

import org.w3c.dom.Document;

/**
 * A document of a metadata store, as one version of it was found by a
 * <code>MetadataStoreConnection</code>. Its content is read on demand, as a
 * DOM document or as a stream.
 */
public interface PDocument
{
  /**
   * @return the name of the document
   */
  DocumentName getDocumentName();

  /**
   * @return the store that holds the document
   */
  MetadataStore getMetadataStore();

  /**
   * The time the document was last modified, as it was when this
   * <code>PDocument</code> was obtained. A later value from the store for the
   * same name means the document changed since.
   * @return the time in milliseconds since the epoch
   */
  long getLastModified();

  /**
   * @return true if the content is an XML document
   */
  boolean isXML();

  /**
   * @return the qualified name of the root element, or null if the document is
   *         not XML
   */
  QName getDocElemQName();

  /**
   * The GUID of the document: the value of the
   * <code>oracle.mds.mdsguid</code> processing instruction before its root
   * element.
   * @return the GUID, or null if the document has none
   */
  MDSGUID getGUID();

  /**
   * Parse the content into a new DOM document (namespace aware). Each call
   * gives a new document that the caller may change.
   * @return the parsed document
   * @throws MDSIOException if the content can't be read or is not XML
   */
  Document getDocument() throws MDSIOException;

  /**
   * Open the content as a stream, which the caller closes.
   * @return a stream of the content
   * @throws MDSIOException if the content can't be read
   */
  InputStream getInputStream() throws MDSIOException;

  /** Name of the processing instruction that carries a document's GUID. */
  String GUID_PI_TARGET = "oracle.mds.mdsguid";
}
