package oracle.mds.query;

import javax.xml.namespace.QName;

import oracle.mds.naming.DocumentName;

/**
 * An element of a document that an element or dependency listing found,
 * with the values of the retrieved attributes.
 */
public interface ElementResult extends QueryResult
{
  /**
   * @return the element's document
   */
  DocumentName getDocumentName();

  /**
   * @return the element's name
   */
  QName getElementName();

  /**
   * Returns the value of a retrieved attribute of the element.
   * @param item the retrieved item
   * @return the value, or null if the element lacks the attribute or it was
   *         not retrieved
   */
  String getValue(QueryItem item);
}
