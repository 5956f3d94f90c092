package oracle.mds.internal.util;

import oracle.mds.resource.MDSMessageKey;

/**
 * A performance sensor: a named measure ({@link MDSTimer}, {@link MDSCounter}) under a noun, the
 * path-like name of what is measured, for example "/oracle/mds/core/MetadataObject/".
 */
public abstract class MDSSensor
{
  /**
   * The kinds of nouns that sensors are created under.
   */
  public enum MDSNounType
  {
    /** A repository partition. */
    PARTITION
  }

  MDSSensor(MDSLogLevel level, String noun, String name, MDSNounType nounType,
            MDSMessageKey description)
  {
    mLevel = level;
    mNoun = noun;
    mName = name;
    mNounType = nounType;
    mDescription = description;
  }

  /**
   * @return the noun and name of this sensor, its noun type and description key
   */
  public String toString()
  {
    return mNoun + (mNoun != null && mNoun.endsWith("/") ? "" : "/") + mName +
           (mNounType == null ? "" : " (" + mNounType + ")") + " " + mDescription +
           " [" + mLevel + "]";
  }

  private final MDSLogLevel mLevel;
  private final String mNoun;
  private final String mName;
  private final MDSNounType mNounType;
  private final MDSMessageKey mDescription;
}
