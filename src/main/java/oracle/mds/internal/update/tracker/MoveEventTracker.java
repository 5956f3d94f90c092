package oracle.mds.internal.update.tracker;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.MoveEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;

/**
 * MoveEventTracker represents the list of tracked move-events.<br/>
 *
 */
public class MoveEventTracker
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   */
  public MoveEventTracker(
      ChangeEventRepository changeEventRepository)
  {
    // Shares the move-event Vector held by the repository.
    mChangeEventRepository = changeEventRepository;
  }
  
  /**
   * Adds the specified change-event to the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param moveEvent the change-event to be added
   */
  public void add(MoveEvent moveEvent)
  {
    // get the change-event's ID.
    Long ceID = moveEvent.getIdentifier();
    // Duplicates are not checked. The same id added twice is stored twice.
    getMoveEventsCollection().add(ceID);
  }

  /**
   * Removes the specified change-event from the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param moveEvent the change-event to be removed
   */
  public void remove(MoveEvent moveEvent)
  {
    // get the change-event's ID.
    Long ceID = moveEvent.getIdentifier();
    // ceID is a Long, so Vector.remove(Object) drops only the first equal id, not the element at a
    // position.
    getMoveEventsCollection().remove(ceID);
  }
  
  /**
   * Returns true if any tracked move-event has its source at the specified
   * node or inside the subtree of the specified node.
   * @param node the root of the subtree
   * @return true if a tracked move-event's source lies in the subtree
   */
  public boolean anyNonTipLayerNodeMovedToThisSubtree(
        ImmutableModelNode node)
  {
    boolean containsMoveOperation = false;
    
    // Scans newest first and stops at the first match. The direction changes only how soon it
    // stops, not the result.
    for(int i = getMoveEventsCollection().size() - 1 ; i >= 0 ; i--) {
      // Every tracked id must have a repository entry. A missing one gives null and fails on
      // getSource below.
      MoveEvent moveEvent = (MoveEvent)getRepository().get(
          getMoveEventsCollection().get(i));
      
      if(node.equals(moveEvent.getSource())) {
        containsMoveOperation = true;
        break;
      }
      
      // The source lies below the node when the node is one of its ancestors.
      List<ImmutableModelNode> ancestors = moveEvent.getSourceNodeAncestors();
      
      // A node counts as inside when it is among the source's ancestors. For example, moving a
      // grandchild of node returns true.
      if((ancestors.size() > 0) && (ancestors.contains(node))) {
        containsMoveOperation = true;
        break;
      }
    }
    
    return containsMoveOperation;
  }
  
  private Vector<Long> getMoveEventsCollection()
  {
    return mChangeEventRepository.getMoveEventsCollection();
  }
  
  private Map<Long,ChangeEvent> getRepository()
  {
    return mChangeEventRepository.getRepository();
  }
    
  /**
   * Instance of ChangeEventRepository.
   */
  private ChangeEventRepository mChangeEventRepository;
}
