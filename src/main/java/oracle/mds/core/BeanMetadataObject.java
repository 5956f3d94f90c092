package oracle.mds.core;

import javax.xml.bind.Element;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.util.JaxbHelper;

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
