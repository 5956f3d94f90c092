package oracle.mds.persistence;

import oracle.mds.internal.persistence.MDSGUIDImpl;

/**
 * The globally unique id of a document, kept in the document as the
 * processing instruction <code>&lt;?oracle.mds.mdsguid G?&gt;</code>. Ids are
 * compared by their text.
 */
public abstract class MDSGUID {

  /**
   * @param guid the text of a GUID, as {@link #toString()} gives it
   * @return the GUID of that text, or null if the text is null or blank
   */
  public static MDSGUID fromString(String guid) {
    if (guid == null || guid.trim().length() == 0) {
      return null;
    }
    return new MDSGUIDImpl(guid.trim());
  }

  /**
   * @return the text of this GUID.
   */
  @Override
  public abstract String toString();

  @Override
  public boolean equals(Object other) {
    return (other instanceof MDSGUID) && toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
