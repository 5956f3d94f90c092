package oracle.mds.internal.model.event;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.naming.LocalReference;

/**
 * A node was taken from one place and put in another. Built when the node is at its new place;
 * the old place is given by the reference the node had there.
 */
public class MoveEvent extends SiblingNodesReferencingEvent {

  private LocalReference mOldNodeLocalRef;
  private int mOldNodePosition;
  private boolean mOldNodeLocalRefBrittle;

  /**
   * @param modelNode the moved node, at its new place
   * @param oldNodeRef the node's reference at its old place
   * @param oldNodePosition the node's position among its siblings at the old place, 0 if unknown
   * @param oldNodeRefBrittle true if the old reference is positional
   * @param docRootedAtParentOfSource the document rooted at the node's new parent
   * @param factory a helper
   * @throws IllegalArgumentException if the node, the document or the factory is null
   */
  public MoveEvent(ImmutableModelNode modelNode, LocalReference oldNodeRef, int oldNodePosition,
                   boolean oldNodeRefBrittle, ImmutableModelDocument docRootedAtParentOfSource,
                   ModelFactory factory) throws IllegalArgumentException {
    super(modelNode, docRootedAtParentOfSource, factory, false);
    mOldNodeLocalRef = oldNodeRef;
    mOldNodePosition = oldNodePosition;
    mOldNodeLocalRefBrittle = oldNodeRefBrittle;
  }

  public EventType getType() {
    return EventType.MOVE_EVENT;
  }

  /**
   * The brittle references a move rests on: the old reference (to find the node) and the
   * reference of the node it is placed against.
   * @return the brittle references, or an empty array
   */
  public Object[] isBrittle() {
    Object[] relationRefs = isRelationshipNodeReferenceBrittle();
    if (!mOldNodeLocalRefBrittle) {
      return relationRefs;
    }
    Object[] refs = new Object[relationRefs.length + 1];
    refs[0] = mOldNodeLocalRef;
    System.arraycopy(relationRefs, 0, refs, 1, relationRefs.length);
    return refs;
  }

  public String toString() {
    return "MoveEvent:\n" + super.toString() + "    Old Node = " + mOldNodeLocalRef + "\n" +
      "    Old Position = " + mOldNodePosition + "\n";
  }
}
