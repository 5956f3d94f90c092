package oracle.mds.naming;

/**
 * Which documents of a namespace are meant: the base documents only, or the
 * customization documents only (those under a "mdssys/cust" package).
 */
public enum NamespaceRestriction
{
  /** Base documents: names that do not hold "/mdssys/cust/". */
  BASE,
  /** Customization documents: names that hold "/mdssys/cust/". */
  CUSTOMIZATIONS
}
