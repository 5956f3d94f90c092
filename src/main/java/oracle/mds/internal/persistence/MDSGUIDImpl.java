package oracle.mds.internal.persistence;

import java.util.UUID;

import oracle.mds.persistence.MDSGUID;

/**
 * A GUID: a new random one, or one read back from its text.
 */
public class MDSGUIDImpl extends MDSGUID {

  /**
   * Creates a new GUID, random (a type 4 UUID in its usual text form).
   */
  public MDSGUIDImpl() {
    this(UUID.randomUUID().toString());
  }

  /**
   * @param guid the text of a GUID, not null
   */
  public MDSGUIDImpl(String guid) {
    mGuid = guid;
  }

  @Override
  public String toString() {
    return mGuid;
  }

  private final String mGuid;
}
