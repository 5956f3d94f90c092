/*
 * A JAXB root-element bean for item documents in the test bean namespace, bound field by field.
 */
package oracle.mds.core.beantest;

import javax.xml.bind.Element;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/** The bean of an item document. */
@XmlRootElement(name = "item", namespace = "http://example.com/bean")
@XmlAccessorType(XmlAccessType.FIELD)
public class Item implements Element {
  /**
   * Binds the item element's label attribute; it stays null when the attribute is absent.
   */
  @XmlAttribute
  public String label;
}
