package oracle.mds.core;

import javax.xml.bind.Element;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.util.JaxbHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An MO whose content is also given as a JAXB bean. A namespace's ObjectFactory names, through
 * its static <code>getMOClassName(String)</code>, a subclass of this class (with a public no-arg
 * constructor) for each root element; the bean classes implement {@link Element}.
 */
public class BeanMetadataObject extends MetadataObject {

  /**
   * Makes an MO without content; the library sets it.
   */
  public BeanMetadataObject() {
    super((MOContent) null);
  }

  /**
   * Returns the MO's top element as a JAXB bean, unmarshalled from its merged content with the
   * ObjectFactory of its namespace.
   * @return the bean
   */
  @Override
  public Element getBean() {
    return unmarshal(getDocument().getDocumentElement());
  }

  /**
   * Returns the bean of the element with a local reference.
   * @param parentElem the bean of the parent element; null gives null
   * @param localRef the element's local reference (its id)
   * @return the bean, or null when parentElem is null or the element is not found
   */
  @Override
  public Element getBean(Element parentElem, String localRef) {
    if (parentElem == null) {
      return null;
    }
    Document doc = getDocument();
    org.w3c.dom.Element found = find(doc.getDocumentElement(), localRef);
    return found == null ? null : unmarshal(found);
  }

  private static org.w3c.dom.Element find(org.w3c.dom.Element elem, String localRef) {
    if (localRef.equals(elem.getAttribute("id"))) {
      return elem;
    }
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        org.w3c.dom.Element found = find((org.w3c.dom.Element) n, localRef);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private Element unmarshal(org.w3c.dom.Element elem) {
    Class factory = JaxbHelper.getObjectFactoryClass(getMDSInstance().getTypeManager(),
                                                     elem.getNamespaceURI());
    try {
      Object bean = JAXBContext.newInstance(factory).createUnmarshaller().unmarshal(elem);
      if (bean instanceof JAXBElement) {
        bean = ((JAXBElement) bean).getValue();
      }
      return (Element) bean;
    } catch (JAXBException e) {
      throw new MDSRuntimeException(e);
    }
  }
}
