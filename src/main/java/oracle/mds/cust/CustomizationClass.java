package oracle.mds.cust;

import oracle.mds.core.MetadataObject;
import oracle.mds.core.RestrictedSession;
import oracle.mds.naming.MOName;

/**
 * A customization class, written by the library's caller and named in the cust-config of the
 * mds-config document. For a session and an MO it gives the values of its customization layer;
 * each value names one customization document laid over the base document.
 */
public abstract class CustomizationClass {

  /**
   * Returns the values of this class's layer for the MO; null adds no layer, and an empty array
   * prohibits customization through this class.
   * @param sess the restricted session the MO is read in
   * @param mo the base MO
   * @return the layer values, in the order they are applied
   */
  public abstract String[] getValue(RestrictedSession sess, MetadataObject mo);

  /**
   * Returns the name of this class's customization layer.
   * @return the layer name
   */
  public abstract String getName();

  /**
   * Returns how widely the layers of this class may be shared in the cache.
   * @return {@link CacheHint#ALL_USERS} unless a subclass says otherwise
   */
  public CacheHint getCacheHint() {
    return CacheHint.ALL_USERS;
  }

  /**
   * Returns the name of the document whose customizations this class gives.
   * @param sess the restricted session the MO is read in
   * @param mo the base MO
   * @return the MO's own name unless a subclass says otherwise
   */
  public MOName getBaseRef(RestrictedSession sess, MetadataObject mo) {
    return mo.getReference().getMOName();
  }
}
