/*
 * Records one inserted node and keeps a snapshot of it, plus a map from each element in the source
 * subtree to its counterpart in the snapshot. The map starts empty and is filled only by the
 * public associateWithSnapshot, which walks both trees in step. Call associateWithSnapshot after
 * each retakeSnapshot so that lookups point into the current snapshot. The semi-opaque fields are
 * plain values: setters store them, the copy constructor carries them over, and toString prints
 * them.
 */
package oracle.mds.internal.model.event;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.model.TraversalType;

/**
 * Class representing InsertEvents.
 */
public class InsertEvent extends SiblingNodesReferencingEvent {

  /**
   * Keyed by nodes of the source document, with values from the snapshot document; lookups depend
   * on the nodes' equals and hashCode.
   */
  private Map<ImmutableModelNode, ImmutableModelNode> mSnapShotNodesMap;
  private boolean mAllowParentFallback;

  /**
   * These three fields stay null or false unless their setters are called.
   */
  private String mReferencedOpaqueRelation;
  private String mReferencedOpaqueNodeLocalReference;
  private boolean mIsSemiOpaqueEvent;

  /**
   * Represents the ImmutableModelNode which has been inserted. A snapshot of the node is taken.
   * 
   * @param modelNode
   *          is the ImmutableModelNode which was inserted.
   * @param docRootedAtParentOfSource
   *          the parent ModelDocument of the source ImmutableModelNode.
   * @param factory
   *          a helper
   * @throws IllegalArgumentException
   *           if modelNode is null or factory is null
   */
  public InsertEvent(ImmutableModelNode modelNode,
                     ImmutableModelDocument docRootedAtParentOfSource,
                     ModelFactory factory) throws IllegalArgumentException {
    super(modelNode, docRootedAtParentOfSource, factory, true);
    mSnapShotNodesMap = new HashMap<ImmutableModelNode, ImmutableModelNode>();
  }

  /**
   * Copy constructor.
   * 
   * @param copyEvent
   */
  public InsertEvent(InsertEvent copyEvent) throws IllegalArgumentException {
    super(copyEvent, true);
    // A new map is built here, so the copy never shares entries with the original event.
    mSnapShotNodesMap = new HashMap<ImmutableModelNode, ImmutableModelNode>();
    // A fresh snapshot is built from this event's source and document. It then gets its own
    // mapping, instead of reusing the snapshot nodes of the copied event.
    retakeSnapshot();
    associateWithSnapshot();
    mAllowParentFallback = copyEvent.mAllowParentFallback;
    mIsSemiOpaqueEvent = copyEvent.mIsSemiOpaqueEvent;
    mReferencedOpaqueNodeLocalReference = copyEvent.mReferencedOpaqueNodeLocalReference;
    mReferencedOpaqueRelation = copyEvent.mReferencedOpaqueRelation;
  }

  @Override
  public void accept(ChangeEventVisitor visitor) {
    visitor.visitInsert(this);
  }

  public EventType getType() {
    return EventType.INSERT_EVENT;
  }

  /**
   * Returns the brittleness of the node references of this event's relationship.
   * 
   * @return <code>Object[]</code> that represents the brittle entities of this event
   */
  public Object[] isBrittle() {
    return isRelationshipNodeReferenceBrittle();
  }

  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append("InsertEvent:").append("\n").append(super.toString());
    // Both conditions must hold. A semi-opaque flag with no chosen relationship prints no override
    // lines.
    if (getChosenRelationship() != null && isSemiOpaqueEvent()) {
      logInfo.append("    Is Semi-opaque ? = ").append("true").append("\n").append("    Chosen Reference override = ").append(getReferencedOpaqueNodeLocalReference()).append("\n").append("    Chosen Relationship override = ").append(getReferencedOpaqueRelation()).append("\n");
    }
    logInfo.trimToSize();
    return logInfo.toString();
  }

  public void retakeSnapshot() {
    // Only delegates; the override exists to make the package-private base method public.
    super.retakeSnapshot();
  }

  public void associateWithSnapshot() {
    // Clearing first drops pairs that point into a previous snapshot, since the new walk would
    // only overwrite keys it reaches again.
    mSnapShotNodesMap.clear();
    associateWithSnapshot((ImmutableModelNode)getSource(), getModelDocument(), getSnapshotNode(),
                          getSnapshotModelDocument());
  }

  public boolean allowParentFallback() {
    return mAllowParentFallback;
  }

  public boolean isSemiOpaqueEvent() {
    return mIsSemiOpaqueEvent;
  }

  public String getReferencedOpaqueNodeLocalReference() {
    return mReferencedOpaqueNodeLocalReference;
  }

  public String getReferencedOpaqueRelation() {
    return mReferencedOpaqueRelation;
  }

  public void setAllowParentFallback(boolean allowParentFallback) {
    mAllowParentFallback = allowParentFallback;
  }

  public void setSemiOpaqueEvent(boolean isSemiOpaqueEvent) {
    mIsSemiOpaqueEvent = isSemiOpaqueEvent;
  }

  public void setReferencedOpaqueNodeLocalReference(String referencedOpaqueNodeLocalReference) {
    mReferencedOpaqueNodeLocalReference = referencedOpaqueNodeLocalReference;
  }

  public void setReferencedOpaqueRelation(String referencedOpaqueRelation) {
    mReferencedOpaqueRelation = referencedOpaqueRelation;
  }


  private void associateWithSnapshot(ImmutableModelNode node, ImmutableModelDocument doc,
                                     ImmutableModelNode snapshotNode,
                                     ImmutableModelDocument snapshotDoc) {

    // Non-element nodes end the recursion without being mapped, so text or comment children never
    // appear as keys.
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }

    mSnapShotNodesMap.put(node, snapshotNode);
    Traversal traversal =
      doc.getTraversal(null, node, TraversalType.CHILD_TRAVERSAL);
    Traversal snapshotTraversal =
      snapshotDoc.getTraversal(null, snapshotNode, TraversalType.CHILD_TRAVERSAL);

    // Children are paired by position, and pairing stops when either side runs out. For example,
    // children [a, b, c] against snapshot children [a', b'] map a to a' and b to b', and c is left
    // unmapped.
    while (traversal.hasNext() && snapshotTraversal.hasNext()) {
      associateWithSnapshot(traversal.getNextNode(), doc, snapshotTraversal.getNextNode(),
                            snapshotDoc);
    }
  }

  public ImmutableModelNode getAssociatedSnapshotNode(ImmutableModelNode node) {
    // Returns null for any node outside the mapped subtree or before associateWithSnapshot has
    // run.
    return mSnapShotNodesMap.get(node);
  }


  /**
   * Increments the Next Node's XPath position. Example: case of copy, move, or insert
   * 
   * @return +1
   */
  protected int getNextSiblingXPathPositionDelta() {
    // This is the counterpart of DeleteEvent, which returns -1 for the same delta.
    return 1;
  }


}
