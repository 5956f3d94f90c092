package oracle.mds.core;

import javax.xml.bind.Element;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.util.JaxbHelper;
import oracle.mds.melement.MElement;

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
   * Returns the bean of the element that a local reference names, found with the MO's lookup
   * of local references (from the top element: a bean has no place in the tree).
   * @param parentElem the bean of the parent element; null gives null
   * @param localRef the element's local reference
   * @return the bean, or null when parentElem is null or the element is not found
   */
  @Override
  public Element getBean(Element parentElem, String localRef) {
    MElement found = parentElem == null ? null :
      (MElement) getMElementBase(null, localRef, ContentType.BEAN);
    return found == null ? null : unmarshal(found._getElement());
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
