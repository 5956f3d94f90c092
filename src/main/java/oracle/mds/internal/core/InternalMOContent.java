package oracle.mds.internal.core;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.ExtendedMetadata;
import oracle.mds.core.MOReference;
import oracle.mds.naming.LocalReference;

/**
 * The content of an MO as the library's internals see it.
 */
public interface InternalMOContent {

  /**
   * Returns the reference of the MO this is the content of.
   * @return the reference
   */
  MOReference getMOReference();

  /**
   * Returns a copy of the content, with the layers laid over it.
   * @param includeCustLayerInfo whether the copy carries the layer information
   * @return the copy, a DOM document
   */
  Object getDocument(boolean includeCustLayerInfo);

  /**
   * Returns the extended metadata of an element of the MO, from its MDX document.
   * @param localRef the element's local reference, or null for the MO's own
   * @param attrQName the one property to return, or null for all
   * @return the extended metadata, or null when there is none
   */
  ExtendedMetadata getExtendedMetadata(LocalReference localRef, QualifiedName attrQName);
}
