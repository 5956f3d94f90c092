package oracle.mds.internal.persistence.file;

import java.net.URL;

import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PContext;

/**
 * A document found at a URL while an MO is resolved on the class path, outside
 * the stores that hold the instance's namespaces: another occurrence of the MO,
 * or a customization, translation or MDX document next to it. Its store is the
 * one it is given (a store that only gives it a store to belong to).
 */
public class URLPDocumentResolver extends URLPDocument
{
  /**
   * Construct the document at a URL.
   * @param pContext the context of the read; a document read straight from a
   *        URL needs nothing of it
   * @param name the name of the document
   * @param store the store it belongs to
   * @param url where its content is read from
   */
  public URLPDocumentResolver(PContext pContext, DocumentName name,
                              MetadataStore store, URL url)
  {
    super(store, name, url);
  }
}
