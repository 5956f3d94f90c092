package oracle.mds.internal.model.event;

/**
 * An event that a change list keeps as it is, without combining it with other events.
 */
public class OpaqueEvent extends ChangeEvent {

  /**
   * Create an opaque event.
   */
  public OpaqueEvent() {
    super();
  }

  public EventType getType() {
    return EventType.OPAQUE_EVENT;
  }

  public String toString() {
    return "OpaqueEvent:\n" + super.toString();
  }
}
