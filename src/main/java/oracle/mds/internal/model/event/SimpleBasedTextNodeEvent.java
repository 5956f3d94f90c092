package oracle.mds.internal.model.event;

import java.util.List;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

import org.w3c.dom.Node;

/**
 * Internal specialization of ModelEvent useful to manage text-based nodes based on simple types
 * such as CDATA and text for insertions, deletions or modifications. Instances of this class manage
 * direct modifications of text, addition of brand new text or use of CDATA sections within the document
 * being modified.
 *
 */
public class SimpleBasedTextNodeEvent extends ChangeElementEvent {

  /**
   * INSERTED and CHARACTER_DATA_MODIFIED print as such in toString; any other value, including
   * null, prints as deleted.
   */
  public enum MutationType {
    INSERTED, CHARACTER_DATA_MODIFIED, DELETED
  };

  private String mModifiedValue;
  private MutationType mMutationType;

  private List<ImmutableModelNode> mAncestors;
  private boolean mCDATA;

  /**
   * Creates a SimpleBasedTextNodeEvent object with all relevant information related to the
   * text-based node.
   *
   * @param srcNode ImmutableModelNode represented by the event
   * @param docRootedAtParentOfSource ImmutableModelDocument
   * @param factory ModelFactory
   * @param mutationType Type of mutation {@link SimpleBasedTextNodeEvent.MutationType}
   * @param modifiedValue String value of the modified text if any
   */
  public SimpleBasedTextNodeEvent(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource, ModelFactory factory,
      MutationType mutationType, String modifiedValue) {
    super(srcNode, docRootedAtParentOfSource, factory);
    mMutationType = mutationType;
    // Null is normalised to "", so a freshly built event never reports a null value.
    // setModifiedValue can still store null.
    if (modifiedValue == null) {
      mModifiedValue = "";
    }
    else {
      mModifiedValue = modifiedValue;
    }

    // The flag is set only from the node type at construction and otherwise stays false until
    // setTextNodeAsCDATA changes it.
    if (srcNode.getNodeType() == Node.CDATA_SECTION_NODE) {
      mCDATA = true;
    }
  }

  /**
   * Copy-constructor from a given SimpleBasedTextNodeEvent.
   *
   * @param copyEvent Reference SimpleBasedTextNodeEvent.
   * @throws IllegalArgumentException propagated from the superclass constructor.
   */
  public SimpleBasedTextNodeEvent(SimpleBasedTextNodeEvent copyEvent) throws IllegalArgumentException {
    // The copy takes no snapshot.
    super(copyEvent, false);

    // The ancestor list is shared, not copied, so a list filled by either event is the same object
    // in both.
    mAncestors = copyEvent.mAncestors;
    mCDATA = copyEvent.mCDATA;
    mModifiedValue = copyEvent.mModifiedValue;
    mMutationType = copyEvent.mMutationType;
  }

  /** {@inheritDoc} */
  @Override
  public EventType getType() {
    return EventType.SIMPLE_BASED_TEXTNODE_EVENT;
  }

  /**
   * Gets the modified text-value (if any) of this structural event.
   *
   * @return String representing the modified-text.
   * @see #setModifiedValue
   */
  public String getModifiedValue() {
    return mModifiedValue;
  }

  /**
   * Sets the new modified-text for this text-based node event.
   *
   * @param modifiedValue String to be set as the new value.
   * @see #getModifiedValue
   */
  public void setModifiedValue(String modifiedValue) {
    mModifiedValue = modifiedValue;
  }

  /**
   * Returns the mutation type of this structural event.
   *
   * @return MutationType {@link MutationType} mutation type.
   * @see #setMutationType
   */
  public MutationType getMutationType() {
    return mMutationType;
  }

  /**
   * Sets a new mutation type for the event.
   *
   * @param mutationType New MutationType {@link MutationType} mutation type.
   * @see #getMutationType
   */
  public void setMutationType(MutationType mutationType) {
    mMutationType = mutationType;
  }

  /**
   * Determines whether the underlying source node is CDATA.
   *
   * @return boolean true if source node is CDATA, false otherwise.
   * @see #setTextNodeAsCDATA
   */
  public boolean isCDATA() {
    return mCDATA;
  }

  /**
   * Set whether the underlying source node is CDATA according the boolean passed-in value.
   *
   * @param cdata Candidate boolean.
   * @see #isCDATA
   */
  public void setTextNodeAsCDATA(boolean cdata) {
    mCDATA = cdata;
  }

  /**
   * <p>Returns a valid Object-array containing the references used by the node-related ModelEvent that are brittle.</p>
   *
   * <p>For SimpleBasedTextNodeEvent, the basic source-node's reference to its parent
   * is tested for brittleness and returned inside the {@code Object-array} only if brittle.</p>
   *
   * @return A one-reference array or an empty array (Object[]).
   */
  @Override
  public Object[] isBrittle() {
    // Only the parent reference is checked; sibling references play no part for this event.
    if (getParentReferenceBrittleness()) {
      return new Object[] {getParentReference()};
    }

    return new Object[0];
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append("SimpleBasedTextNodeEvent:").append("\n").append(super.toString()).append("    Modified Value   = ").append(
        getModifiedValue()).append("\n");

    logInfo.append("    Mutation Type = ");

    if (mMutationType == MutationType.CHARACTER_DATA_MODIFIED) {
      logInfo.append(" Character data modified.");
    }
    else if (mMutationType == MutationType.INSERTED) {
      logInfo.append(" Character data inserted.");
    }
    else {
      logInfo.append(" Character data deleted.");
    }

    logInfo.append("\n");

    if (isCDATA()) {
      logInfo.append("    Is CDATA = Yes.");
    }
    else {
      logInfo.append("    Is CDATA = No.");
    }

    logInfo.append("\n");

    logInfo.trimToSize();

    return logInfo.toString();
  }

  /** {@inheritDoc} */
  @Override
  public List<ImmutableModelNode> getSourceNodeAncestors() {
    // Computed once and cached. The result is the parent's ancestors followed by the parent
    // itself, so the list returned by getAncestors must accept add.
    if (mAncestors == null) {
      mAncestors = getModelDocument().getAncestors(getParentNode());
      mAncestors.add(getParentNode());
    }

    return mAncestors;
  }
}
