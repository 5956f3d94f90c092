package oracle.mds.internal.model.event;

/**
 * Takes back the customization of one attribute: the change list combines the given reverse
 * change with its earlier changes of that attribute.
 */
public class RemoveCustomizationsAttributeEvent extends RemoveCustomizationsEvent {

  private ChangeAttributeEvent mReverseEvent;

  /**
   * @param reverseEvent the attribute change that undoes the customization
   */
  public RemoveCustomizationsAttributeEvent(ChangeAttributeEvent reverseEvent) {
    super();
    if (reverseEvent == null) {
      throw new IllegalArgumentException();
    }
    mReverseEvent = reverseEvent;
  }

  /**
   * @return the attribute change that undoes the customization
   */
  public ChangeAttributeEvent getReverseChangeAttributeEvent() {
    return mReverseEvent;
  }

  public String toString() {
    return "RemoveCustomizationsAttributeEvent:\n" + super.toString() + mReverseEvent.toString();
  }
}
