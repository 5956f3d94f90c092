package oracle.mds.core;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.model.BaseDocBuilder;
import oracle.mds.internal.persistence.PContextImpl;

/**
 * Thrown when an MO is asked for whose base document does not exist (or is not XML).
 */
public class MetadataNotFoundException extends MDSException {

  /**
   * Makes the exception for a reference whose document could not be looked for.
   * @param cause the failure
   * @param ref the reference asked for
   * @param mds the instance, or null
   * @param pContext the persistence context, or null
   * @param base the base document builder, or null
   */
  public MetadataNotFoundException(Throwable cause, MDSReference ref, MDSInstance mds,
                                   PContextImpl pContext, BaseDocBuilder base) {
    super(cause, MDSExceptionKey.METADATA_NOT_FOUND, String.valueOf(ref));
    mRef = ref;
  }

  /**
   * Makes the exception for a reference whose document does not exist.
   * @param ref the reference asked for
   * @param mds the instance
   * @param pContext the persistence context
   * @param base the base document builder
   */
  public MetadataNotFoundException(MDSReference ref, MDSInstance mds,
                                   PContextImpl pContext, BaseDocBuilder base) {
    this(ref, MDSExceptionKey.METADATA_NOT_FOUND, mds, pContext, base);
  }

  /**
   * Makes the exception with a given key.
   * @param ref the reference asked for
   * @param key the message key
   * @param mds the instance
   * @param pContext the persistence context
   * @param base the base document builder
   */
  public MetadataNotFoundException(MDSReference ref, MDSExceptionKey key, MDSInstance mds,
                                   PContextImpl pContext, BaseDocBuilder base) {
    super(key, String.valueOf(ref));
    mRef = ref;
  }

  /**
   * Returns the reference that was not found.
   * @return the reference
   */
  public MDSReference getReference() {
    return mRef;
  }

  private final MDSReference mRef;
}
