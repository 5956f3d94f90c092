package oracle.mds.internal.cache;

import java.util.Objects;

import oracle.mds.core.MOReference;
import oracle.mds.persistence.PContext;

/**
 * The key of a group of cache entries: one base MO (by name, and by GUID when asked) seen
 * through one version context.
 */
public final class LookupKey {

  /**
   * Returns the group key of a base MO.
   * @param pContext the persistence context of the lookup
   * @param moRef the base MO's reference
   * @param useGUID true to keep the GUID in the key, false to group by name only
   * @return the group key
   */
  public static LookupKey createBaseLookupKey(PContext pContext, MOReference moRef,
                                              boolean useGUID) {
    return new LookupKey(pContext == null ? null : pContext.getVersionContext(),
                         moRef.getName(), useGUID ? (Object) moRef.getGUID() : null);
  }

  private LookupKey(Object versionContext, String name, Object guid) {
    mVersionContext = versionContext;
    mName = name;
    mGUID = guid;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LookupKey)) {
      return false;
    }
    LookupKey key = (LookupKey) other;
    return Objects.equals(mVersionContext, key.mVersionContext) &&
      mName.equals(key.mName) && Objects.equals(mGUID, key.mGUID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mVersionContext, mName, mGUID);
  }

  private final Object mVersionContext;
  private final String mName;
  private final Object mGUID;
}
