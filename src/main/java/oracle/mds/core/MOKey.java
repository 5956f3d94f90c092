/*
 * A value key for an MO's content, made from its absolute name, its type (possibly null) and its
 * comma-joined layer cache keys. equals and hashCode use all three, so the same name with other
 * layers is a different key.
 */
package oracle.mds.core;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Identifies an MO's content: its name, its type and the documents laid over its base.
 */
public final class MOKey {

  MOKey(String name, QName type, String layers) {
    mName = name;
    mType = type;
    mLayers = layers;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MOKey)) {
      return false;
    }
    MOKey key = (MOKey) other;
    return mName.equals(key.mName) && Objects.equals(mType, key.mType) &&
      mLayers.equals(key.mLayers);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mName, mType, mLayers);
  }

  @Override
  public String toString() {
    // A null type and an empty layer string are left out, so an MO with no layers prints as its
    // name followed by ":" and its type.
    return mName + (mType == null ? "" : ":" + mType) + (mLayers.length() == 0 ? "" : ":" + mLayers);
  }

  private final String mName;
  private final QName mType;
  private final String mLayers;
}
