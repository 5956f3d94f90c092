package oracle.mds.internal.model.event;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.LocalReference;

/**
 * An abstract ModelEvent based on elements/nodes that have valuable XPATH references with their sibling nodes. This
 * can be used to modify a node's references to sibling nodes as extracted from ModelDocument under certain situations
 * like, two sibling nodes exist with same tag-name.
 *
 */
public abstract class SiblingNodesReferencingEvent extends ChangeElementEvent {

  /**
   * Stored without position adjustment. The public getters pass these through recalculateXPath, so
   * reading the fields directly skips the subclass delta.
   */
  protected LocalReference mPreviousSiblingLocalRef;
  protected LocalReference mNextSiblingLocalRef;
  private boolean mPreviousSiblingLocalRefBrittle;
  private boolean mNextSiblingLocalRefBrittle;
  private String mChosenRelation;


  /**
   * Enum to identify the type of the node referenced by this node-related ModelEvent.
   */
  public enum ReferencedNodeType {
    NOT_SET, NON_TIP, TIP
  }

  ;

  /**
   * Reported by getChildPosition only while the effective relationship is "parent"; otherwise that
   * getter returns null.
   */
  private String mChildPosition = "last";
  private ReferencedNodeType mReferencedNodeType = ReferencedNodeType.NOT_SET;
  private String mAPLKey;
  private List<Long> mImmediateReferencingEvents;

  // These are the internal override parameters used to override chosen relationship.
  private String mChosenRelationshipOverride;
  /**
   * These take effect only while mChosenRelationshipOverride is non-null. Setting the node or
   * reference override alone changes no getter result.
   */
  private ImmutableModelNode mChosenRelatedNodeOverride;
  private LocalReference mChosenRelatedNodeReferenceOverride;
  private String mOverrideChildPosition = "last";

  SiblingNodesReferencingEvent(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource,
      ModelFactory factory, boolean takeSnapshot) throws IllegalArgumentException {
    super(srcNode, docRootedAtParentOfSource, factory, takeSnapshot);
  }

  SiblingNodesReferencingEvent(SiblingNodesReferencingEvent copyEvent, boolean takeSnapshot) throws IllegalArgumentException {
    super(copyEvent, takeSnapshot);

    // The sibling references come through the getters, so the copy stores them with copyEvent's
    // position delta already applied.
    mPreviousSiblingLocalRef = copyEvent.getPreviousSiblingReference();
    mPreviousSiblingLocalRefBrittle = copyEvent.getPreviousSiblingReferenceBrittleness();
    mNextSiblingLocalRef = copyEvent.getNextSiblingReference();
    mNextSiblingLocalRefBrittle = copyEvent.getNextSiblingReferenceBrittleness();
    // getChosenRelationship returns the override when one is set, so that value lands in
    // mChosenRelation here as well as in the copied override field.
    mChosenRelation = copyEvent.getChosenRelationship();
    mChildPosition = copyEvent.mChildPosition;
    mAPLKey = copyEvent.getAlternateReferencePriorityListKey();

    mChosenRelatedNodeOverride = copyEvent.mChosenRelatedNodeOverride;
    mChosenRelatedNodeReferenceOverride = copyEvent.mChosenRelatedNodeReferenceOverride;
    mChosenRelationshipOverride = copyEvent.mChosenRelationshipOverride;

    mOverrideChildPosition = copyEvent.mOverrideChildPosition;
    mReferencedNodeType = copyEvent.mReferencedNodeType;
    List<Long> referencingEvents = copyEvent.getImmediateReferencingEventsList();
    // Cloned so that later append/remove calls on either event leave the other's list untouched.
    // The cast holds because this list is only ever created as a LinkedList, here or in
    // appendImmediateReferencingEvent.
    mImmediateReferencingEvents = referencingEvents == null ? null : (List<Long>) ((LinkedList<Long>) referencingEvents).clone();

  }

  /**
   * Sets the key identifying the alternate references priority list (APL).
   *
   * @param alternateReferencePriorityListKey Key identifier to the value APL.
   */
  public void setAlternateReferencePriorityListKey(String alternateReferencePriorityListKey) {
    mAPLKey = alternateReferencePriorityListKey;
  }

  /**
   * Returns the key identifying the alternate references priority list (APL).
   *
   * @return String representing the APL key.
   */
  public String getAlternateReferencePriorityListKey() {
    return mAPLKey;
  }

  /**
   * Queries whether this model event maintains an alternate references priority list (APL).
   *
   * @return {@code true} if an APL key is set, and {@code false} if not.
   */
  public boolean maintainsAlternateReferencePriorityList() {
    if (mAPLKey != null) {
      return true;
    }

    return false;
  }

  /**
   * Sets up the list of reference events that have the current node as the sibling node.
   *
   * @param event SiblingNodesReferencingEvent
   * @see #removeImmediateReferencingEvent
   */
  public void appendImmediateReferencingEvent(SiblingNodesReferencingEvent event) {
    if (mImmediateReferencingEvents == null) {
      mImmediateReferencingEvents = new LinkedList<Long>();
    }
    // Only the identifier is kept, not the event. Duplicates are allowed, so appending the same
    // event twice stores two entries.
    mImmediateReferencingEvents.add(Long.valueOf(event.getIdentifier()));
  }

  /**
   * Removes the pertinent reference of the sibling event for the given one.
   *
   * @param event SiblingNodesReferencingEvent
   * @see #appendImmediateReferencingEvent
   */
  public void removeImmediateReferencingEvent(SiblingNodesReferencingEvent event) {
    if (mImmediateReferencingEvents != null) {
      // LinkedList.remove(Object) drops only the first matching ID. This is a no-op when nothing
      // was ever appended.
      mImmediateReferencingEvents.remove(Long.valueOf(event.getIdentifier()));
    }
  }

  /**
   * Identifies the list of reference events that have the current node involved as sibling node.
   *
   * @return LinkedList of reference IDs.
   */
  public List<Long> getImmediateReferencingEventsList() {
    // Returns the live list, or null if no event was ever appended. Callers must handle null and
    // must not assume a copy.
    return mImmediateReferencingEvents;
  }

  /**
   * Returns the reference to the preceding sibling node of current source-node.
   *
   * @return LocalReference reference to the preceding sibling node.
   * @see #setPreviousSiblingReference
   */
  public LocalReference getPreviousSiblingReference() {
    // Goes through the delta-adjusting path rather than returning the stored field.
    return internalGetPreviousSiblingReference();
  }

  /**
   * Sets up the reference to the preceding sibling node of current source-node.
   *
   * @param previousSiblingRef LocalReference to set up.
   * @see #getPreviousSiblingReference
   */
  public void setPreviousSiblingReference(final LocalReference previousSiblingRef) {
    mPreviousSiblingLocalRef = previousSiblingRef;
  }

  /**
   * Identifies whether the reference to the preceding sibling node of current source-node is brittle.
   *
   * @return boolean
   * @see #setPreviousSiblingReferenceBrittleness
   */
  public boolean getPreviousSiblingReferenceBrittleness() {
    return mPreviousSiblingLocalRefBrittle;
  }

  /**
   * Sets up the reference to the preceding sibling node of current source-node as brittle or non-brittle according
   * to boolean param value.
   *
   * @param brittleRef Valid boolean.
   * @see #getPreviousSiblingReferenceBrittleness
   */
  public void setPreviousSiblingReferenceBrittleness(final boolean brittleRef) {
    mPreviousSiblingLocalRefBrittle = brittleRef;
  }

  /**
   * Returns the reference to the succeeding sibling node of current source-node.
   *
   * @return LocalReference reference to the succeeding sibling node.
   * @see #setNextSiblingReference
   */
  public LocalReference getNextSiblingReference() {
    return internalGetNextSiblingReference();
  }

  /**
   * Sets up the reference to the succeeding sibling node of current source-node.
   *
   * @param nextSiblingRef LocalReference to set up.
   * @see #getNextSiblingReference
   */
  public void setNextSiblingReference(final LocalReference nextSiblingRef) {
    mNextSiblingLocalRef = nextSiblingRef;
  }

  /**
   * Identifies whether the reference to the succeeding sibling node of current source-node is brittle.
   *
   * @return boolean
   * @see #setNextSiblingReferenceBrittleness
   */
  public boolean getNextSiblingReferenceBrittleness() {
    return mNextSiblingLocalRefBrittle;
  }

  /**
   * Sets up the reference to the succeeding sibling node of current source-node as brittle or non-brittle according
   * to boolean param value.
   *
   * @param brittleRef Valid boolean.
   * @see #getNextSiblingReferenceBrittleness
   */
  public void setNextSiblingReferenceBrittleness(final boolean brittleRef) {
    mNextSiblingLocalRefBrittle = brittleRef;
  }

  /**
   * Returns a valid Object-array containing the reference to the chosen related node if that reference is brittle.
   * If it is not brittle, or the relationship has been overridden, the returned array is empty.
   *
   * @return an Object array with brittle references or an empty array (Object[]).
   * @see #isBrittle
   */
  public Object[] isRelationshipNodeReferenceBrittle() {
    // An overridden relationship reports no brittle reference, whatever the stored sibling or
    // parent brittleness flags say.
    if (mChosenRelationshipOverride != null) {
      return new Object[0];
    }

    // "after" places the node behind its previous sibling, so that sibling's reference is the one
    // that matters. "before" uses the next sibling, and "parent" uses the parent reference.
    if (mChosenRelation == "after" && getPreviousSiblingReferenceBrittleness()) {
      return new Object[] {getPreviousSiblingReference()};
    }
    else if (mChosenRelation == "before" && getNextSiblingReferenceBrittleness()) {
      return new Object[] {getNextSiblingReference()};
    }
    else if (mChosenRelation == "parent" && getParentReferenceBrittleness()) {
      return new Object[] {getParentReference()};
    }

    return new Object[0];
  }

  /**
   * Overrides the reference to the node related to this ModelEvent.
   *
   * @param chosenNodeReference New LocalReference of the related node.
   * @see #getChosenRelatedNodeReference
   */
  public void overrideChosenRelatedNodeReference(final LocalReference chosenNodeReference) {
    mChosenRelatedNodeReferenceOverride = chosenNodeReference;
  }

  /**
   * Returns the reference to the node related to this ModelEvent (i.e. parent reference, or preceding or succeeding
   * sibling node) as was identified during the reading/processing of the document.
   *
   * @return LocalReference of the related node.
   * @see #overrideChosenRelatedNodeReference
   */
  public LocalReference getChosenRelatedNodeReference() {
    // The override reference is returned even when it is null, as long as a relationship override
    // exists.
    if (mChosenRelationshipOverride != null) {
      return mChosenRelatedNodeReferenceOverride;
    }

    if (mChosenRelation == "parent") {
      return getParentReference();
    }
    else if (mChosenRelation == "after") {
      return getPreviousSiblingReference();
    }
    else if (mChosenRelation == "before") {
      return getNextSiblingReference();
    }
    else {
      // Reached when no relationship has been chosen or the value matches none of the three known
      // ones.
      return null;
    }
  }

  /**
   * Overrides the node related to this ModelEvent.
   *
   * @param chosenNode New related node.
   * @see #getChosenRelatedNode
   */
  public void overrideChosenRelatedNode(final ImmutableModelNode chosenNode) {
    mChosenRelatedNodeOverride = chosenNode;
  }

  /**
   * Returns the node related to this ModelEvent (i.e., parent node, or preceding or succeeding sibling).
   *
   * @return the chosen related ImmutableModelNode, or {@code null} if no known relationship has been chosen.
   * @see #overrideChosenRelatedNode
   */
  public ImmutableModelNode getChosenRelatedNode() {
    if (mChosenRelationshipOverride != null) {
      return mChosenRelatedNodeOverride;
    }

    if (mChosenRelation == "parent") {
      return getParentNode();
    }
    else if (mChosenRelation == "after") {
      return getPreviousSiblingNode();
    }
    else if (mChosenRelation == "before") {
      return getNextSiblingNode();
    }
    else {
      return null;
    }
  }

  /**
   * Returns the chosen relation-ship to use when copying/moving the node. If relationship has been overriden then
   * this new value overriding the previous value is returned instead.
   *
   * @return overriden chosenRelationship or previously identified chosenRelationship value.
   * @see #overrideChosenRelationship
   */
  public String getChosenRelationship() {
    if (mChosenRelationshipOverride != null) {
      return mChosenRelationshipOverride;
    }

    return mChosenRelation;
  }

  /**
   * Sets the relationship to be used when adding this node to the target document's tree depending on the
   * target/destination document.
   *
   * @param chosenRelation New relationship.
   * @see #getChosenRelationship
   */
  public void setChosenRelationship(final String chosenRelation) {
    mChosenRelation = chosenRelation;
  }

  /**
   * Overrides the relationship to be used when adding the source-node to the target document's tree.
   *
   * @param chosenRelation New chosen relationship.
   * @see #getChosenRelationship
   */
  public void overrideChosenRelationship(final String chosenRelation) {
    mChosenRelationshipOverride = chosenRelation;
  }

  /**
   * Returns current position of the node. A value of {@code null} may be returned if there is no override of
   * chosen relationship and chosen relationship is not parent.
   *
   * @return child's position, {@code last} by default.
   * @see #setChildPosition
   */
  public String getChildPosition() {
    // With an override, only an overriding "parent" yields a position, and it is the override
    // position, not mChildPosition. Any non-parent relationship yields null.
    if (mChosenRelationshipOverride != null && mChosenRelationshipOverride == "parent") {
      return mOverrideChildPosition;
    }

    if (mChosenRelationshipOverride == null && mChosenRelation == "parent") {
      return mChildPosition;
    }

    return null;
  }

  /**
   * Sets the specific position for the node when moving it under a parent node.
   * The position of a child relative to the parent.
   *
   * @param childPosition String representing the position of the child node.
   * @see #getChildPosition
   */
  public void setChildPosition(final String childPosition) {
    mChildPosition = childPosition;
  }

  /**
   * Overrides current position of this ModelEvent's node stating the specific position of the node when moving it
   * under a parent node ({@code last} by default).
   * The position of a child relative to the parent.
   *
   * @param childPosition String representing the position of the child node.
   */
  public void overrideChildPosition(final String childPosition) {
    mOverrideChildPosition = childPosition;
  }

  /**
   * Sets up the type of node referenced by this ModelEvent. Setting NON_TIP clears the APL key.
   *
   * @param nodeType NON_TIP or TIP using {@link ReferencedNodeType} enum.
   * @see #getReferencedNodeType
   */
  public void setReferencedNodeType(final ReferencedNodeType nodeType) {
    // Choosing NON_TIP discards the APL key, so maintainsAlternateReferencePriorityList turns
    // false. Setting TIP later does not restore the key.
    mReferencedNodeType = nodeType;
    if (mReferencedNodeType == ReferencedNodeType.NON_TIP) {
      mAPLKey = null;
    }
  }

  /**
   * Returns the type of node referenced by this ModelEvent.
   *
   * @return NON_TIP or TIP using {@link ReferencedNodeType} enum.
   * @see #setReferencedNodeType
   */
  public ReferencedNodeType getReferencedNodeType() {
    return mReferencedNodeType;
  }

  /** {@inheritDoc} */
  @Override
  public void updateNodeReference(final ImmutableModelNode node) {
    super.updateNodeReference(node);

    // At most one sibling reference is refreshed. If the node is the next sibling, the previous
    // sibling is not checked.
    if (node.equals(getNextSiblingNode())) {
      Object[] lrInfo = getModelDocument().getReferenceAndBrittleness(node);
      mNextSiblingLocalRef = (LocalReference) lrInfo[0];
      // lrInfo is [reference, brittleness]. The Boolean is unboxed, so index 1 must not be null.
      mNextSiblingLocalRefBrittle = (Boolean) lrInfo[1];
    }
    else if (node.equals(getPreviousSiblingNode())) {
      Object[] lrInfo = getModelDocument().getReferenceAndBrittleness(node);
      mPreviousSiblingLocalRef = (LocalReference) lrInfo[0];
      mPreviousSiblingLocalRefBrittle = (Boolean) lrInfo[1];
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append(super.toString());

    if (getChosenRelationship() == null) {
      logInfo.append("    Chosen Relationship = Yet to be decided.").append("\n");
    }
    else {
      logInfo.append("    Chosen Relationship = ").append(getChosenRelationship()).append("\n");

      // A non-parent relationship prints the related node's reference; a parent relationship
      // prints the child position instead.
      if ("parent".compareTo(getChosenRelationship()) != 0) {
        logInfo.append("    Chosen Reference = ").append(getChosenRelatedNodeReference()).append("\n");
      }
      else {
        logInfo.append("    Child Position = ").append(getChildPosition()).append("\n");
      }
    }

    if (getReferencedNodeType().equals(ReferencedNodeType.TIP)) {
      logInfo.append("    Referenced node-type = TIP").append("\n");
    }
    else if (getReferencedNodeType().equals(ReferencedNodeType.NON_TIP)) {
      logInfo.append("    Referenced node-type = NON_TIP").append("\n");
    }
    else {
      logInfo.append("    Referenced node-type = NOT_SET").append("\n");
    }

    if (maintainsAlternateReferencePriorityList()) {
      logInfo.append("    Maintains Alternate Priority List = YES").append("\n")
             .append("          Key = ").append(getAlternateReferencePriorityListKey()).append("\n");
    }
    else {
      logInfo.append("    Maintains Alternate Priority List = NO").append("\n");
    }

    // The list may be null as well as empty; both print NO.
    if (getImmediateReferencingEventsList() != null && getImmediateReferencingEventsList().size() > 0) {
      logInfo.append("    Has immediate sibling references = YES").append("\n")
             .append("    COUNT = ").append(getImmediateReferencingEventsList().size()).append("\n");
      Iterator<Long> dependentEventsIterator = getImmediateReferencingEventsList().iterator();
      int count = 0;
      while (dependentEventsIterator.hasNext()) {
        logInfo.append("    #").append(++count).append(". ID# - ").append(dependentEventsIterator.next()).append("\n");
      }
    }
    else {
      logInfo.append("    Has immediate sibling references = NO").append("\n");
    }

    logInfo.trimToSize();

    return logInfo.toString();
  }

    /**
     * Get the position offset between the node's next sibling and the chosen relatedNode.
     * This will be used to adjust the [position] node test if a sibling node
     * is deleted.
     * @return the position offset, 0 by default
     */
    protected int getNextSiblingXPathPositionDelta() {
        return 0;
    }

    /**
     * Get the position offset between the node's previous sibling and the chosen relatedNode.
     * This will be used to adjust the [position] node test if a sibling node
     * is deleted.
     * @return the position offset, 0 by default
     */
    protected int getPreviousSiblingXPathPositionDelta() {
        return 0;
    }

    protected LocalReference internalGetNextSiblingReference() {
        int delta = getNextSiblingXPathPositionDelta();
        return recalculateXPath(mNextSiblingLocalRef, delta);
    }

    protected LocalReference internalGetPreviousSiblingReference() {
        int delta = getPreviousSiblingXPathPositionDelta();
        return recalculateXPath(mPreviousSiblingLocalRef, delta);
    }

    /**
     * Only path references are rewritten, never ID references, and a zero delta returns the
     * reference unchanged. Example with source tag foo: "a/foo[3]" with delta 1 becomes
     * "a/foo[2]", and with delta 2 becomes "a/foo". "a/foo" with any negative delta becomes
     * "a/foo[2]".
     */
    private LocalReference recalculateXPath(LocalReference ref, int delta) {
        if (delta == 0 ||
            ref == null ||
            ref.getLocalReferenceType() == LocalReference.ID) {
            return ref;
        }
        String refStr = ref.getLocalReferenceValue();

        if (refStr.endsWith("]")) {
            //has explicit child index
            int idx1 = refStr.lastIndexOf("[");
            ImmutableModelNode srcNode = (ImmutableModelNode)getSource();
            String tagName = srcNode.getQName();
            int idx = refStr.indexOf(tagName);
            // indexOf finds the first occurrence of the tag, so this matches only when that
            // occurrence ends right at the last "[". For example, "a/foo[3]" gives idx 2 and idx1
            // 5, and 5 - 3 = 2.
            if (idx == idx1 - tagName.length()) {
                //get the numeric part
                String pos = refStr.substring(idx1+1, refStr.length()-1);
                // A predicate such as [@name='x'] carries no position and is left as is.
                if (pos.startsWith("@")) {
                    //non numeric, just return
                    return ref;
                }
                try {
                    int posVal = Integer.parseInt(pos);
                    posVal -= delta;
                    String newRef = null;
                    // Index 1 is implied by a bare step, so it is dropped rather than written as
                    // [1].
                    if (posVal == 1) {
                        // no need to add child index [1]
                        newRef = refStr.substring(0, idx1);
                    }
                    else {
                        newRef = refStr.substring(0, idx1+1);
                        newRef = newRef + posVal + "]";
                    }
                    return LocalReference.createLocalReference(newRef);
                }catch(Exception ex) {
                    return ref;
                }
            }
        }
        else if (delta < 0) {
            //no explicit child index, was [1] before delta is applied
            ImmutableModelNode srcNode = (ImmutableModelNode)getSource();
            String tagName = srcNode.getQName();

            int idx = refStr.indexOf(tagName);
            // The tag must be the final step and also its first occurrence. "foo/foo" therefore
            // gives idx 0 and is left unchanged.
            if (idx == refStr.length() - tagName.length()) {
                //append [2] to the local reference string
                String newRef = refStr + "[" + 2 + "]";
                try {
                    return LocalReference.createLocalReference(newRef);
                } catch (InvalidReferenceException ex) {
                    return ref;
                }
            }
        }
        return ref;
    }
}
