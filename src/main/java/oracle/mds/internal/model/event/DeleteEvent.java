package oracle.mds.internal.model.event;

import org.w3c.dom.Node;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

/**
 * Class representing DeleteEvents.
 */
public class DeleteEvent extends ChangeElementEvent {

  private int mSourceNodePosition;

  /**
   * Represents the ImmutableModelNode which has been deleted. A snapshot is taken when the node is
   * not an element node.
   * 
   * @param modelNode
   *          is the ImmutableModelNode which was deleted.
   * @param srcNodePosition
   *          position of source node within siblings.
   * @param docRootedAtParentOfSource
   *          the parent ModelDocument of the source ImmutableModelNode.
   * @param factory
   *          a helper
   * @throws IllegalArgumentException
   *           if srcNode, docRootedAtParentOfSource or factory are null
   */
  public DeleteEvent(ImmutableModelNode modelNode, int srcNodePosition,
                     ImmutableModelDocument docRootedAtParentOfSource,
                     ModelFactory factory) throws IllegalArgumentException {
    // Only non-element deletions keep a snapshot; deleted elements get none.
    super(modelNode, docRootedAtParentOfSource, factory, modelNode.getNodeType() != Node.ELEMENT_NODE);
    mSourceNodePosition = srcNodePosition;
  }

  /**
   * Copy constructor.
   * 
   * @param copyEvent
   */
  public DeleteEvent(DeleteEvent copyEvent) throws IllegalArgumentException {
    // The copy applies the same rule, based on the source's node type.
    super(copyEvent, ((ImmutableModelNode)copyEvent.getSource()).getNodeType() != Node.ELEMENT_NODE);
    mSourceNodePosition = copyEvent.mSourceNodePosition;
  }

  @Override
  public void accept(ChangeEventVisitor visitor) {
    visitor.visitDelete(this);
  }

  public EventType getType() {
    return EventType.DELETE_EVENT;
  }

  /**
   * Return position of deleted node
   * @return position of deleted node
   */
  public int getNodePosition() {
    return mSourceNodePosition;
  }

  /**
   * Decrement the Next Node's XPath position to reflect changes, delete half of a move event, etc.
   * 
   * @return -1
   */
  protected int getNextSiblingXPathPositionDelta() {
    // Following siblings move back one position after a deletion, for example from 3 to 2.
    return -1;
  }

  /**
   * 
   * @return the technical content in the event formatted as a string.
   */
  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append("DeleteEvent:").append("\n").append(super.toString());
    logInfo.trimToSize();
    return logInfo.toString();
  }

}
