package oracle.mds.internal.util;

import oracle.mds.type.TypeManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the JAXB classes generated for a namespace of the type definitions.
 */
public final class JaxbHelper
{
  private JaxbHelper()
  {
  }

  /**
   * Finds the ObjectFactory of the Java package that a namespace's schema binds to with the
   * standard JAXB binding in its schema-level appinfo:
   * <pre>
   * &lt;xsd:annotation>&lt;xsd:appinfo>
   *   &lt;jaxb:schemaBindings>&lt;jaxb:package name="com.example.beans"/>&lt;/jaxb:schemaBindings>
   * &lt;/xsd:appinfo>&lt;/xsd:annotation>
   * </pre>
   * (jaxb = http://java.sun.com/xml/ns/jaxb). The class is loaded through the thread's context
   * class loader.
   * @param typeManager the type definitions, or null
   * @param namespace the namespace
   * @return the package's ObjectFactory class, or null when the schema binds no package or the
   *         class is not there
   */
  public static Class getObjectFactoryClass(TypeManager typeManager, String namespace)
  {
    if (typeManager == null)
      return null;
    String pkg = null;
    for (Element item : typeManager.getGrammarResolver().getSchemaAppInfo(namespace))
    {
      if (isJaxb(item, "schemaBindings"))
      {
        for (Node n = item.getFirstChild(); n != null && pkg == null; n = n.getNextSibling())
        {
          if (n.getNodeType() == Node.ELEMENT_NODE && isJaxb((Element)n, "package"))
            pkg = ((Element)n).getAttribute("name").trim();
        }
      }
    }
    if (pkg == null || pkg.length() == 0)
      return null;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = JaxbHelper.class.getClassLoader();
    try
    {
      return Class.forName(pkg + ".ObjectFactory", true, loader);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  private static boolean isJaxb(Element e, String localName)
  {
    return JAXB_NAMESPACE.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
  }

  private static final String JAXB_NAMESPACE = "http://java.sun.com/xml/ns/jaxb";
}
