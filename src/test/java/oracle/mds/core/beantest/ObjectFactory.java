package oracle.mds.core.beantest;

import javax.xml.bind.annotation.XmlRegistry;

/** The JAXB factory of the test's bean namespace; it names the MO class of its root element. */
@XmlRegistry
public class ObjectFactory {

  public static String getMOClassName(String localName) {
    return "item".equals(localName) ? "ItemMO" : null;
  }

  public Item createItem() {
    return new Item();
  }
}
