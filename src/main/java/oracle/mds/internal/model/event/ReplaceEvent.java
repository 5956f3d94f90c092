package oracle.mds.internal.model.event;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.naming.LocalReference;

/**
 * A node took the place of another (a place holder). Built when the new node is in the
 * document; a snapshot of it is taken.
 */
public class ReplaceEvent extends SiblingNodesReferencingEvent {

  private LocalReference mReplacedNodeLocalRef;
  private boolean mReplacedNodeLocalRefBrittle;

  /**
   * @param modelNode the new node
   * @param replacedNode the node it replaces
   * @param replacedNodeRef the reference of the replaced node
   * @param replacedNodeRefBrittle true if that reference is positional
   * @param docRootedAtParentOfSource the document rooted at the new node's parent
   * @param factory a helper
   * @throws IllegalArgumentException if the node, the document or the factory is null
   */
  public ReplaceEvent(ImmutableModelNode modelNode, ImmutableModelNode replacedNode,
                      LocalReference replacedNodeRef, boolean replacedNodeRefBrittle,
                      ImmutableModelDocument docRootedAtParentOfSource,
                      ModelFactory factory) throws IllegalArgumentException {
    super(modelNode, docRootedAtParentOfSource, factory, true);
    mReplacedNodeLocalRef = replacedNodeRef;
    mReplacedNodeLocalRefBrittle = replacedNodeRefBrittle;
  }

  public EventType getType() {
    return EventType.REPLACE_EVENT;
  }

  /**
   * @return the replaced node's reference if it is positional, else an empty array
   */
  public Object[] isBrittle() {
    if (mReplacedNodeLocalRefBrittle) {
      return new Object[] { mReplacedNodeLocalRef };
    }
    return new Object[0];
  }

  public String toString() {
    return "ReplaceEvent:\n" + super.toString() + "    Replaced Node = " + mReplacedNodeLocalRef +
      "\n";
  }
}
