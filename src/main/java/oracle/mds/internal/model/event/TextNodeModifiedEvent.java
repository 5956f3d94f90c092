package oracle.mds.internal.model.event;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

/**
 * Specialization of ModelEvent to manage modifications of the text in text-based nodes <code>CDATA</code>
 * or nodes containing just <em>simple elements</em>. Instances of this class manage direct modifications
 * of text.
 *
 */
public class TextNodeModifiedEvent extends ChangeElementEvent {
  /**
   * Never null after construction, since the constructor replaces null with "".
   */
  private String mModifiedValue;

  /**
   * Creates a TextNodeModifiedEvent object with all relevant information related to the
   * text-based node.
   * 
   * @param srcNode ImmutableModelNode represented by the event
   * @param docRootedAtParentOfSource ImmutableModelDocument
   * @param factory ModelFactory
   * @param modifiedValue String value of the modified text if any.
   */
  public TextNodeModifiedEvent(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource, ModelFactory factory,
      String modifiedValue) {
    // Take the snapshot already.
    super(srcNode, docRootedAtParentOfSource, factory, true);

    // Null is normalised to "", so getModifiedValue and toString never show null.
    if (modifiedValue == null) {
      mModifiedValue = "";
    }
    else {
      mModifiedValue = modifiedValue;
    }
  }

  /**
   * Copy-constructor from a given TextNodeModifiedEvent.
   * 
   * @param copyEvent Reference TextNodeModifiedEvent.
   * @throws IllegalArgumentException propagated from the superclass constructor.
   */
  TextNodeModifiedEvent(TextNodeModifiedEvent copyEvent) throws IllegalArgumentException {
    // Unlike SimpleBasedTextNodeEvent's copy constructor, this one asks the superclass to take a
    // snapshot.
    super(copyEvent, true);

    mModifiedValue = copyEvent.mModifiedValue;
  }

  /** {@inheritDoc} */
  @Override
  public EventType getType() {
    return EventType.MODIFY_TEXTNODE_EVENT;
  }

  /**
   * Gets the modified text-value (if any) of this event.
   * 
   * @return String representing the modified-text.
   */
  public String getModifiedValue() {
    return mModifiedValue;
  }

  @Override
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append("TextNodeModifiedEvent:").append("\n").append(super.toString()).append("    Modified Value   = ").append(
        getModifiedValue()).append("\n");

    logInfo.trimToSize();

    return logInfo.toString();
  }
}
