package oracle.mds.versioning;

import oracle.mds.naming.Namespace;

/**
 * The versions of documents that a <code>PContext</code> reads: null on a
 * context means the mainline.
 */
public interface VersionContext
{
  /**
   * Returns the label whose versions of a namespace's documents are read.
   * @param namespace the namespace
   * @return the label, or null for the mainline
   */
  default Label getLabel(Namespace namespace)
  {
    return null;
  }
}
