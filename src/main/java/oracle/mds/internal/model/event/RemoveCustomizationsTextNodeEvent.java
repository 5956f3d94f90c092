package oracle.mds.internal.model.event;

/**
 * Takes back the customization of the text of an element: the change list drops its text event
 * for the parent of the given reverse change's node.
 */
public class RemoveCustomizationsTextNodeEvent extends RemoveCustomizationsEvent {

  private ChangeElementEvent mReverseEvent;

  /**
   * @param reverseEvent the text change that undoes the customization
   */
  public RemoveCustomizationsTextNodeEvent(ChangeElementEvent reverseEvent) {
    super();
    if (reverseEvent == null) {
      throw new IllegalArgumentException();
    }
    mReverseEvent = reverseEvent;
  }

  /**
   * @return the text change that undoes the customization
   */
  public ChangeElementEvent getReverseChangeElementEvent() {
    return mReverseEvent;
  }

  public String toString() {
    return "RemoveCustomizationsTextNodeEvent:\n" + super.toString() + mReverseEvent.toString();
  }
}
