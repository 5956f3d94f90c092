package oracle.mds.mopart;

import oracle.mds.persistence.MDSIOException;

import org.w3c.dom.Document;

/**
 * The content of one document of an MO.
 */
public interface MOPartContent {

  /**
   * Returns the document's content.
   * @return the parsed document, or null when the document does not exist
   * @throws MDSIOException if the document cannot be read
   */
  Document getDocument() throws MDSIOException;

  /**
   * Returns when the document was last changed.
   * @return the time in milliseconds, or 0 when the document does not exist
   */
  long getLastModified();
}
