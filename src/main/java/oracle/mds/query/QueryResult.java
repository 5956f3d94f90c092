package oracle.mds.query;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.mds.core.Predicate;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.ResourceName;
import oracle.mds.persistence.MDSGUID;

/**
 * One result of a listing: a document or package, or (as an
 * {@link ElementResult}) an element of a document.
 */
public interface QueryResult
{
  /**
   * @return the name of the document or package
   */
  ResourceName getResourceName();

  /**
   * @return "DOCUMENT" or "PACKAGE"
   */
  String getType();

  /**
   * @return the document's GUID, or null
   */
  MDSGUID getGUID();

  /**
   * @return the document's root element, or null for a package
   */
  QName getRootElement();

  /**
   * @return the element that the reference condition matched, or (for an
   *         element result) the element's id; null if none
   */
  LocalReference getLocalReference();

  /**
   * @return the role of the reference that a reference condition matched, or null
   */
  String getRole();

  /**
   * Returns the values of a retrieved extended metadata property.
   * @param predicate the property
   * @return its values, or null if it was not retrieved or is unset
   */
  List<String> getPredicateValues(Predicate predicate);
}
