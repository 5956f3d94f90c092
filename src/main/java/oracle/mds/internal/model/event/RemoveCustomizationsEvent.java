package oracle.mds.internal.model.event;

/**
 * Asks a change list to take back earlier customizations instead of recording a new change.
 */
public abstract class RemoveCustomizationsEvent extends ChangeEvent {

  /**
   * Create the event.
   */
  protected RemoveCustomizationsEvent() {
    super();
  }

  public EventType getType() {
    return EventType.REMOVE_CUSTOMIZATIONS_EVENT;
  }
}
