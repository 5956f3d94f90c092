package oracle.mds.internal.core;

import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.config.FileTypeManager;
import oracle.mds.core.MDSReference;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * What UniqueIdEvaluator needs to name an element's id attribute: the element's key and type
 * definitions, and the element itself (as a DOM element or as SAX attributes).
 */
public class IdRequest
{
  private IdRequest(Element element, Attributes attributes, TypeManager typeManager,
                    XmlKey xmlKey)
  {
    mElement = element;
    mAttributes = attributes;
    mTypeManager = typeManager;
    mXmlKey = xmlKey;
  }

  /**
   * A request for an element met as a SAX start-element event.
   * @param attributes the element's attributes
   * @param docRef the document's reference, or null; not needed to name the id
   * @param typeManager the type definitions, or null
   * @param fileTypeManager the file types, or null; not needed to name the id
   * @param xmlKey the element's key, or null
   * @param namespaces the prefix mappings in scope, or null; the id attribute's prefix is taken
   *        from the attributes themselves, so they are not needed
   * @return the request
   */
  public static IdRequest getIdRequestObjectForSAX(Attributes attributes, MDSReference docRef,
                                                   TypeManager typeManager,
                                                   FileTypeManager fileTypeManager,
                                                   XmlKey xmlKey, NamespaceSupport namespaces)
  {
    return new IdRequest(null, attributes, typeManager, xmlKey);
  }

  /**
   * A request for a DOM element.
   * @param element the element
   * @param docRef the document's reference, or null; not needed to name the id
   * @param typeManager the type definitions, or null
   * @param fileTypeManager the file types, or null; not needed to name the id
   * @param xmlKey the element's key, or null
   * @return the request
   */
  public static IdRequest getIdRequestObjectForDOM(Element element, MDSReference docRef,
                                                   TypeManager typeManager,
                                                   FileTypeManager fileTypeManager,
                                                   XmlKey xmlKey)
  {
    return new IdRequest(element, null, typeManager, xmlKey);
  }

  /**
   * @return the DOM element, or null for a SAX request
   */
  public Element getElement()
  {
    return mElement;
  }

  /**
   * @return the SAX attributes, or null for a DOM request
   */
  public Attributes getAttributes()
  {
    return mAttributes;
  }

  /**
   * @return the type definitions, or null
   */
  public TypeManager getTypeManager()
  {
    return mTypeManager;
  }

  /**
   * @return the element's key, or null
   */
  public XmlKey getXmlKey()
  {
    return mXmlKey;
  }

  private final Element         mElement;
  private final Attributes      mAttributes;
  private final TypeManager     mTypeManager;
  private final XmlKey          mXmlKey;
}
