package oracle.mds.internal.util.xml;

import oracle.mds.internal.model.dom.UserDataHandlerImpl;

import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class DOMUtil
{
  private DOMUtil()
  {
  }

  /**
   * Whether two names name the same node: equal namespaces (null and "" are the same) and equal
   * local names (a prefix is ignored).
   * @param ns1 the first namespace, or null
   * @param name1 the first name, local or qualified
   * @param ns2 the second namespace, or null
   * @param name2 the second name, local or qualified
   * @return true if they name the same node
   */
  public static boolean equalNSNames(String ns1, String name1, String ns2, String name2)
  {
    if (name1 == null || name2 == null)
    {
      return false;
    }
    String n1 = (ns1 == null) ? "" : ns1;
    String n2 = (ns2 == null) ? "" : ns2;
    return n1.equals(n2) && localName(name1).equals(localName(name2));
  }

  /**
   * Set a flag on a node, with the handler that carries it to clones and imports. A null node is
   * left alone (handlers are called with no destination on adoption and renaming).
   * @param node the node, or null
   * @param key the key
   * @param value the flag
   */
  public static void setUserData(Node node, String key, Boolean value)
  {
    if (node == null)
    {
      return;
    }
    node.setUserData(key, value, UserDataHandlerImpl.sharedInstance());
  }

  private static String localName(String name)
  {
    int idx = name.indexOf(':');
    return (idx < 0) ? name : name.substring(idx + 1);
  }
}
