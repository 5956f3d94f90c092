package oracle.mds.internal.model.event;

import java.util.List;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;
import oracle.mds.naming.LocalReference;

/**
 * This event asks that the previous InsertEvents of the same move relationship be made
 * SemiOpaque, using the given mReferencedOpaqueNodeLocalReference and mReferencedOpaqueRelation
 * as the reference node and relation.
 * <p>
 * Most methods throw UnsupportedOperationException; getSource returns the source node given at
 * construction.
 */
public class MakePreviousInsertEventSemiOpaque extends ChangeEvent {

  /**
   * Held here because the inherited no-argument constructor gives EventObject only a placeholder
   * source.
   */
  private ImmutableModelNode mSourceNode;
  private String mReferencedOpaqueRelation;
  private String mReferencedOpaqueNodeLocalReference;

  /**
   * @param sourceNode
   *          source node that is moved at the time of the event.
   * @param referencedOpaqueRelation
   *          the semi-opaque reference relation.
   * @param referencedOpaqueNodeLocalReference
   *          the local reference of the semi-opaque reference node.
   */
  public MakePreviousInsertEventSemiOpaque(ImmutableModelNode sourceNode,
                                           String referencedOpaqueRelation,
                                           String referencedOpaqueNodeLocalReference) throws IllegalArgumentException {

    // The implicit super() is the no-argument ChangeEvent constructor, which accepts this type. It
    // leaves the document, factory and references null. Arguments are stored as given, including
    // null.
    mSourceNode = sourceNode;
    mReferencedOpaqueRelation = referencedOpaqueRelation;
    mReferencedOpaqueNodeLocalReference = referencedOpaqueNodeLocalReference;

  }

  /**
   * The type of this event
   * @return type
   * @see EventType#MAKE_PREVIOUS_INSERTEVENT_SEMI_OPAQUE
   */
  public EventType getType() {
    return EventType.MAKE_PREVIOUS_INSERTEVENT_SEMI_OPAQUE;
  }


  /**
   * Unsupported operation.
   */
  public Object[] isBrittle() {
    throw new UnsupportedOperationException();
  }

  /**
   * 
   * @return the technical content in the event formatted as a string.
   */
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    // For this type, super.toString prints only the identifier and skips the node reference and
    // isMarkedDeleted, which throw here.
    logInfo.append("MakePreviousInsertEventSemiOpaque:").append("\n").append(super.toString()).append("    Opaque node   = ").append(this.getReferencedOpaqueNodeLocalReference()).append("\n").append("    Opaque Relationship = ").append(this.getReferencedOpaqueRelation()).append("\n");

    logInfo.trimToSize();
    return logInfo.toString();
  }

  /**
   * Gets the information necessary for an an extension to determine which node (reference node) in
   * the target document to move the source node to if this is a SemiOpaqueEvent rather than a
   * DeleteEvent, InsertEvent or CopyEvent.
   * 
   * @return mReferencedOpaqueNodeLocalReference
   */
  public String getReferencedOpaqueNodeLocalReference() {
    return mReferencedOpaqueNodeLocalReference;
  }

  /**
   * Gets the information necessary for an an extension to determine where to move the source node
   * to in the target document (before the node or after the node) if this is a SemiOpaqueEvent
   * rather than a DeleteEvent, InsertEvent or CopyEvent.
   * 
   * @return mReferencedOpaqueRelation
   */
  public String getReferencedOpaqueRelation() {
    return mReferencedOpaqueRelation;
  }


  /**
   * Unsupported operation.
   */
  public ImmutableModelDocument getModelDocument() {
    // Throws instead of returning the null document left by the no-argument constructor.
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public ModelFactory getModelFactory() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public LocalReference getNodeReference() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public void updateNodeReference(ImmutableModelNode node) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the node given at construction rather than the placeholder held by EventObject.
   */
  public Object getSource() {
    return mSourceNode;
  }

  /**
   * Unsupported operation.
   */
  public List<ImmutableModelNode> getSourceNodeAncestors() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public void setMarkedDeletedByNode(ImmutableModelNode deletedByNode) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public ImmutableModelNode markedDeletedByNode() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported operation.
   */
  public boolean isMarkedDeleted() {
    throw new UnsupportedOperationException();
  }


}
