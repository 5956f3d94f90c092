package oracle.mds.internal.query;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.mds.naming.DocumentName;
import oracle.mds.naming.LocalReference;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.query.ElementResult;
import oracle.mds.query.QueryItem;

/**
 * An element that an element or dependency listing found.
 */
public class ElementResultImpl extends DocumentResultImpl
  implements ElementResult
{
  /**
   * Makes the result.
   * @param docName the element's document
   * @param rootElement the document's root element, or null
   * @param guid the document's GUID, or null
   * @param id the element's id, or null
   * @param element the element's name
   * @param role the role of the matched reference, or null
   * @param values the values of the retrieved items, or null
   */
  public ElementResultImpl(DocumentName docName, QName rootElement,
                           MDSGUID guid, LocalReference id, QName element,
                           String role, List<QueryItemValue> values)
  {
    super(docName, "DOCUMENT", guid, rootElement, id, role, null);
    mElement = element;
    mValues = values;
  }

  @Override
  public DocumentName getDocumentName()
  {
    return (DocumentName) getResourceName();
  }

  @Override
  public QName getElementName()
  {
    return mElement;
  }

  @Override
  public String getValue(QueryItem item)
  {
    if (mValues != null)
    {
      for (QueryItemValue value : mValues)
      {
        if (value.getQueryItem().equals(item))
        {
          return value.getValue();
        }
      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    return super.toString() + " <" + mElement.getLocalPart() + ">";
  }

  private final QName mElement;
  private final List<QueryItemValue> mValues;
}
