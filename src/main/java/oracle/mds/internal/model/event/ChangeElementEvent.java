package oracle.mds.internal.model.event;

import org.w3c.dom.Node;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.model.TraversalType;
import oracle.mds.internal.util.StringUtil;
import oracle.mds.naming.LocalReference;

/**
 * This is an abstract class which represents a change to an element, for example an element was
 * deleted, inserted, etc.
 */
public abstract class ChangeElementEvent extends ChangeEvent {

  /**
   * Parent, siblings and their references are computed once at construction. Later,
   * updateNodeReference refreshes only the parent reference; siblings are never recomputed.
   */
  private ImmutableModelNode mParent;
  protected ImmutableModelNode mPreviousSibling;
  protected ImmutableModelNode mNextSibling;
  private LocalReference mParentLocalRef;
  private boolean mParentLocalRefBrittle;
  private ImmutableModelDocument mSnapShotModelDoc;
  private ImmutableModelNode mSnapshotNode;
  /**
   * True once a snapshot exists; a copy reads it from the original to decide which node to adapt.
   */
  private boolean mTakeSnapshot;

  /**
   * Represents that something happened to the ImmutableModelNode which is the src parameter. The
   * src, parent and siblings (src, previous or next) will be calculated.
   * 
   * @param docRootedAtParentOfSource
   *          the parent ModelDocument of the source ImmutableModelNode.
   * @param factory
   *          a helper
   * @throws IllegalArgumentException
   *           if srcNode, docRootedAtParentOfSource or factory are null.
   */
  ChangeElementEvent(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource,
                     ModelFactory factory) throws IllegalArgumentException {
    this(srcNode, docRootedAtParentOfSource, factory, false);

  }

  ChangeElementEvent(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource,
                     ModelFactory factory, boolean takeSnapshot) throws IllegalArgumentException {
    // Related node info needs the document that the superclass has already checked, and it is
    // gathered before any snapshot is taken.
    super(srcNode, docRootedAtParentOfSource, factory);

    setupRelatedNodeInfo(srcNode, docRootedAtParentOfSource);
    if (takeSnapshot) {
      retakeSnapshot();
    }
  }

  ChangeElementEvent(ChangeElementEvent copyEvent, boolean takeSnapshot) throws IllegalArgumentException {
    super(copyEvent);
    mParent = copyEvent.getParentNode();
    mParentLocalRef = copyEvent.getParentReference();
    mParentLocalRefBrittle = copyEvent.getParentReferenceBrittleness();
    mPreviousSibling = copyEvent.getPreviousSiblingNode();
    mNextSibling = copyEvent.getNextSiblingNode();
    // If the original has a snapshot, the copy adapts that snapshot rather than the live source,
    // so it keeps the earlier captured state. Only when the original has none does takeSnapshot
    // adapt the current source.
    if (copyEvent.mTakeSnapshot) {
      ImmutableModelNode copyNode = copyEvent.getSnapshotNode();
      Object[] clonedItems = copyEvent.getModelFactory().adaptNode(copyNode, copyEvent.getSnapshotModelDocument());
      mSnapShotModelDoc = (ImmutableModelDocument)clonedItems[0];
      mSnapshotNode = (ImmutableModelNode)clonedItems[1];
      mTakeSnapshot = true;
    } else if (takeSnapshot) {
      ImmutableModelNode srcNode = (ImmutableModelNode)copyEvent.getSource();
      Object[] clonedItems = copyEvent.getModelFactory().adaptNode(srcNode, copyEvent.getModelDocument());
      mSnapShotModelDoc = (ImmutableModelDocument)clonedItems[0];
      mSnapshotNode = (ImmutableModelNode)clonedItems[1];
      mTakeSnapshot = true;
    }
  }

  void retakeSnapshot() {
    // adaptNode returns the document in slot 0 and the node in slot 1.
    Object[] clonedItems =
      getModelFactory().adaptNode((ImmutableModelNode)this.getSource(), this.getModelDocument());
    mSnapShotModelDoc = (ImmutableModelDocument)clonedItems[0];
    mSnapshotNode = (ImmutableModelNode)clonedItems[1];
    mTakeSnapshot = true;
  }

  /**
   * Get the snapshot model document for this event
   * @return snapshot model document for this event
   */
  public ImmutableModelDocument getSnapshotModelDocument() {
    return mSnapShotModelDoc;
  }

  /**
   * Get the snapshot model node for this event
   * @return the snapshot model node for this event
   */
  public ImmutableModelNode getSnapshotNode() {
    return mSnapshotNode;
  }

  /**
   * Gets the unique Parent local name and reference for the source of this ChangeElementEvent
   * 
   * @return the LocalReference
   */
  public LocalReference getParentReference() {
    return mParentLocalRef;
  }

  /**
   * Is the parent node of this ChangeElementEvent a brittle node
   * 
   * @return true if this event's parent Node is brittle; false otherwise.
   */
  public boolean getParentReferenceBrittleness() {
    return mParentLocalRefBrittle;
  }

  /**
   * Get the model of ChangeElementEvent parent
   * @return parent ImmutableModelNode
   */
  public ImmutableModelNode getParentNode() {
    return mParent;
  }

  /**
   * Get the model of ChangeElementEvent previous sibling
   * @return previous sibling ImmutableModelNode
   */
  public ImmutableModelNode getPreviousSiblingNode() {
    return mPreviousSibling;
  }

  /**
   * Get the model of ChangeElementEvent next sibling
   * @return next sibling ImmutableModelNode
   */
  public ImmutableModelNode getNextSiblingNode() {
    return mNextSibling;
  }

  /**
   * If a brittle {@link ImmutableModelNode} of this event is changed and that the change will
   * result in a different {@link ImmutableModelNode} then this method will update the representing
   * <code>LocalReference</code>, accordingly.
   * @param node the node whose reference may need updating
   */
  public void updateNodeReference(ImmutableModelNode node) {
    super.updateNodeReference(node);
    // The superclass refreshes the source reference; this refreshes the parent's, from the same
    // document.
    if (node.equals(mParent)) {
      Object[] lrInfo = getModelDocument().getReferenceAndBrittleness(node);
      mParentLocalRef = (LocalReference)lrInfo[0];
      mParentLocalRefBrittle = (Boolean)lrInfo[1];
    }
  }

  /**
   * 
   * @return the Element Affected as a string.
   */
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append(super.toString()).append("    Parent = ").append(getParentReference()).append("\n");
    if (getParentReferenceBrittleness() == true)
      logInfo.append("    Is parent node brittle ? = true").append("\n");
    logInfo.trimToSize();
    return logInfo.toString();
  }

  /**
   * Gets the parent and siblings of the source ImmutableModelNode
   */
  private void setupRelatedNodeInfo(ImmutableModelNode srcNode, ImmutableModelDocument docRootedAtParentOfSource) {

    ImmutableModelDocument pDoc = docRootedAtParentOfSource;

    // The document is rooted at the source's parent, so the first node of a sibling traversal from
    // the start is that parent.
    Traversal rootNodeSibTra =
      pDoc.getTraversal(null, null, TraversalType.SIBLING_TRAVERSAL);
    mParent = rootNodeSibTra.getNextNode();

    Object[] lrInfo = pDoc.getReferenceAndBrittleness(mParent);
    mParentLocalRef = (LocalReference)lrInfo[0];
    mParentLocalRefBrittle = (Boolean)lrInfo[1];


    mPreviousSibling = null;
    mNextSibling = null;

    // Walking backward, nextNode holds the node visited just before, which follows currNode in
    // document order. When currNode is the source, nextNode is its next sibling. One step later,
    // currNode is the previous sibling and the walk stops. Both stay null when the source is at
    // that end.
    Traversal srcNodeSibTra =
      pDoc.getTraversal(null, srcNode, TraversalType.SIBLING_REVERSE_TRAVERSAL);

    ImmutableModelNode nextNode = null;
    while (srcNodeSibTra.hasPrevious()) {

      ImmutableModelNode currNode = srcNodeSibTra.getPreviousNode();

      // Skip the whitespace text nodes.
      if (currNode.getNodeType() != Node.ELEMENT_NODE && srcNode.getNodeType() == Node.ELEMENT_NODE) {
        String text = currNode.getData();
        if (StringUtil.isEmptyOrNull(text)) {
          // Skipped nodes never become siblings and do not replace nextNode; skipping applies only
          // when the source is an element.
          continue;
        }
      }

      if (currNode.equals(srcNode)) {
        if (nextNode != null) {
          mNextSibling = nextNode;
        }
      } else {
        if (srcNode.equals(nextNode)) {
          mPreviousSibling = currNode;
          break;
        }
      }

      nextNode = currNode;
    }
  }

}
