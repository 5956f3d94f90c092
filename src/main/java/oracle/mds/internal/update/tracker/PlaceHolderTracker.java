package oracle.mds.internal.update.tracker;

import java.util.Map;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;

/**
 * PlaceHolderTracker represents list of insert-events that are 
 * qualified to be a place-holder node.<br/>
 *
 */
public class PlaceHolderTracker
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   */
  public PlaceHolderTracker(
      ChangeEventRepository changeEventRepository)
  {
    // Shares the placeholder map held by the repository.
    mChangeEventRepository = changeEventRepository;
  }

  /**
   * Maps the specified change-event with the target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @param insertEvent the change-event
   */
  public void put(ImmutableModelNode node, InsertEvent insertEvent)
  {
    // get the change-event's ID.
    Long ceID = insertEvent.getIdentifier();
    // Replaces any insert event already mapped to this node. Only the id is kept.
    getPlaceHolderNodesMap().put(node,ceID);
  }
  
  /**
   * Removes the insert-event associated with the target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   */
  public void remove(ImmutableModelNode node)
  {
    // Removes the mapping only. The insert event stays in the repository.
    getPlaceHolderNodesMap().remove(node);
  }

  /**
   * Returns true if the list contains insert-event associated with the 
   * target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @return true if the list contains insert-event associated with the 
   * target-node
   */
  public boolean isPlaceHolder(ImmutableModelNode node)
  {
    // Checks the key only. The mapped id is not looked up, so a node can count as a placeholder
    // even when its event is gone.
    return getPlaceHolderNodesMap().containsKey(node);
  }

  private Map<ImmutableModelNode,Long> getPlaceHolderNodesMap()
  {
    return mChangeEventRepository.getPlaceHolderNodesMap();
  }
  
  /**
   * Instance of ChangeEventRepository.
   */
  private ChangeEventRepository mChangeEventRepository;
}
