package oracle.mds.internal.naming;

import oracle.mds.naming.Namespace;
import oracle.mds.naming.NamespaceRestriction;

/**
 * The default namespace: path "/", holding every document that no other
 * (non-default) namespace of the configuration holds. A query selects it by
 * excluding the other namespaces' paths, not by its path.
 */
public class DefaultNamespace extends Namespace
{
  /**
   * @param restriction the restriction, or null for none
   */
  public DefaultNamespace(NamespaceRestriction restriction)
  {
    super("/", restriction);
  }
}
