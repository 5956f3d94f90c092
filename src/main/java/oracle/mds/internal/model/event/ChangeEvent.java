package oracle.mds.internal.model.event;

import java.util.EventObject;
import java.util.List;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.naming.LocalReference;

/**
 * Abstract base class for all ChangeEvents.
 */
public abstract class ChangeEvent extends EventObject {

  private ImmutableModelDocument mDocRootedAtParentOfSource;
  private ModelFactory mFactory;
  private List<ImmutableModelNode> mAncestors;
  private ImmutableModelNode mMarkedDeletedByNode;
  private long mIdentifier;

  protected LocalReference mNodeLocalRef;
  protected boolean mNodeLocalRefBrittle;

  /**
   * Shared by all events and incremented on every constructor path, including copies, whose
   * identifier is then overwritten with the original's.
   */
  private static long sNextIdentifier = 0;

  /**
   * Create a ChangeEvent for the ImmutableModelNode of the source parameter.
   * 
   * @param modelNode
   *          is the ImmutableModelNode which is to be the source of this ChangeEvent.
   * @param docRootedAtParentOfSource
   *          the parent ImmutableModelDocument of the source ImmutableModelNode.
   * @param factory
   *          a helper
   * @throws IllegalArgumentException
   *           if modelNode, docRootedAtParentOfSource or factory are null.
   */
  public ChangeEvent(ImmutableModelNode modelNode,
                     ImmutableModelDocument docRootedAtParentOfSource,
                     ModelFactory factory) throws IllegalArgumentException {

    // EventObject rejects a null source with IllegalArgumentException, so a null modelNode fails
    // there before the check below.
    super(modelNode);

    if ((modelNode == null) || (docRootedAtParentOfSource == null) || (factory == null)) {
      throw new IllegalArgumentException();
    }


    mDocRootedAtParentOfSource = docRootedAtParentOfSource;

    // The result holds the LocalReference in slot 0 and a Boolean brittleness flag in slot 1.
    Object[] lrInfo = mDocRootedAtParentOfSource.getReferenceAndBrittleness(modelNode);
    mNodeLocalRef = (LocalReference)lrInfo[0];
    mNodeLocalRefBrittle = (Boolean)lrInfo[1];

    mFactory = factory;

    mIdentifier = sNextIdentifier++;
  }

  /**
   * ChangeEvent constructor for Opaque Event.
   * @throws IllegalArgumentException
   */
  public ChangeEvent() {

    // EventObject needs a non-null source, so a placeholder object is passed. getSource returns it
    // unless a subclass overrides getSource.
    super(new Object());

    // Only these three types may use this constructor; any other subclass fails here. Document,
    // factory, ancestors and reference stay null.
    if (!((this instanceof OpaqueEvent) || (this instanceof RemoveCustomizationsEvent) || (this instanceof MakePreviousInsertEventSemiOpaque))) {
      throw new IllegalArgumentException();
    }

    mIdentifier = sNextIdentifier++;
  }

  /**
   * Copy constructor.
   * 
   * @param copyEvent
   */
  public ChangeEvent(ChangeEvent copyEvent) throws IllegalArgumentException {
    // Running the main constructor again validates the original's source and recomputes its
    // reference. The lines below overwrite that with the original's reference, which may have been
    // updated since.
    this((ImmutableModelNode)copyEvent.getSource(), copyEvent.getModelDocument(),
         copyEvent.getModelFactory());
    mNodeLocalRef = copyEvent.getNodeReference();
    mNodeLocalRefBrittle = copyEvent.mNodeLocalRefBrittle;
    // The ancestors list is shared, not copied. Keeping the identifier makes the copy report the
    // same identifier as the original.
    mAncestors = copyEvent.mAncestors;
    mMarkedDeletedByNode = copyEvent.mMarkedDeletedByNode;
    mIdentifier = copyEvent.mIdentifier;

  }

  /**
   * Accept the visitor; normally one would call something like,
   * ChangeEventVisitor.visitInsert(this) or ChangeEventVisitor.visitDelete(this)
   * @param visitor
   */
  public void accept(ChangeEventVisitor visitor) {
    visitor.visitDefault(this);
  }

  /**
   * Reference to the ModelDocument rooted at the parent of the source ImmutableModelNode
   * 
   * @return the ModelDocument rooted at the parent of the source node
   */
  public ImmutableModelDocument getModelDocument() {
    return mDocRootedAtParentOfSource;
  }

  /**
   * Returns a helper <code>ModelFactory</code>.
   * 
   * @return a reference to the helper <code>ModelFactory</code>.
   */
  public ModelFactory getModelFactory() {
    return mFactory;
  }

  /**
   * Get the type of the ChangeEvent.
   * 
   * @return EventType.
   */
  public abstract EventType getType();

  /**
   * Return identifier of this event
   * @return identifier of this event
   */
  public long getIdentifier() {
    return mIdentifier;
  }

  /**
   * Returns an <code>Object</code> array holding the source node's local reference if that
   * reference is brittle; otherwise an array of zero length is returned.
   * 
   * @return <code>Object[]</code> that represents the brittleness associated with this event.
   */
  public Object[] isBrittle() {

    // Callers test the result by its length: one element holding the reference, or none.
    if (mNodeLocalRefBrittle == true) {
      return new Object[] { mNodeLocalRef};
    }
    return new Object[] { };
  }

  /**
   * Set whether the ChangeInsEvent should be ignored because the Event is from the node which was
   * marked as deleted in the previous list, etc.
   * @param deletedByNode Node whose deletion causes this event to be ignored.
   */
  public void setMarkedDeletedByNode(ImmutableModelNode deletedByNode) {
    mMarkedDeletedByNode = deletedByNode;
  }

  /**
   * Get the Node which deleted the node for this event.
   * @return Node which deletes the node for this event
   */
  public ImmutableModelNode markedDeletedByNode() {
    return mMarkedDeletedByNode;
  }

  /**
   * Is the node represented by this ChangeEvent deleted ?
   * @return true if the node represented by this ChangeEvent is deleted
   */
  public boolean isMarkedDeleted() {
    return (mMarkedDeletedByNode != null);
  }

  /**
   * Gets the unique local name and reference for the source of this ChangeEvent
   * 
   * @return the LocalReference
   */
  public LocalReference getNodeReference() {
    return mNodeLocalRef;
  }

  /**
   * If a brittle {@link ImmutableModelNode} of this event is changed and that the change will
   * result in a different {@link ImmutableModelNode} then this method will update the representing
   * <code>LocalReference</code>, accordingly.
   * @param node the node whose reference may need updating
   */
  public void updateNodeReference(ImmutableModelNode node) {

    if (node.equals(getSource())) {
      Object[] lrInfo = mDocRootedAtParentOfSource.getReferenceAndBrittleness(node);
      mNodeLocalRef = (LocalReference)lrInfo[0];
      mNodeLocalRefBrittle = (Boolean)lrInfo[1];
    }
  }

  /**
   * Returns a List of ancestors of the source node for this ChangeEvent, computed lazily on first
   * call and cached.
   * 
   * @return ancestors of the source node
   */
  public List<ImmutableModelNode> getSourceNodeAncestors() {

    // Cached after the first call, so later tree changes are not reflected; a null result is
    // fetched again on the next call.
    if (mAncestors == null) {
      mAncestors = mDocRootedAtParentOfSource.getAncestors((ImmutableModelNode)getSource());
    }

    return mAncestors;
  }

  /**
   * 
   * @return the technical content in the event formatted as a string.
   */
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append("    Identifier   = ").append(this.getIdentifier()).append("\n");
    // These types carry no node reference. MakePreviousInsertEventSemiOpaque throws from
    // getNodeReference and isMarkedDeleted, so both calls are skipped.
    if (!((this instanceof OpaqueEvent) || (this instanceof RemoveCustomizationsEvent) || (this instanceof MakePreviousInsertEventSemiOpaque))) {

      logInfo.append("    Node   = ").append(this.getNodeReference()).append("\n");


      if (isMarkedDeleted() == true) {
        logInfo.append("\n").append("    ***THIS EVENT IS MARKED DELETED.***").append("\n").append("\n");
      }
    }
    logInfo.trimToSize();
    return logInfo.toString();
  }

}
