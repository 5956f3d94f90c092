/*
 * Maps each node that a text node is moved or removed from to a SimpleBasedTextNodeEvent ID, kept
 * in the shared ChangeEventRepository map that ChangeEventList.clear empties.
 */
package oracle.mds.internal.update.tracker;

import java.util.Map;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.SimpleBasedTextNodeEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;

public class SimpleBasedTextNodeEventsTracker
{
  public SimpleBasedTextNodeEventsTracker(
      ChangeEventRepository changeEventRepository)
  {
    mChangeEventRepository = changeEventRepository;
  }

  /**
   * Resolves node to ID, then ID to event; the event must also be in the repository map, and the
   * cast fails if that ID names another event type.
   */
  public SimpleBasedTextNodeEvent get(ImmutableModelNode node)
  {
    // get the change-event's ID associated with the target-node.
    Long ceID = getSimpleBasedTextNodesMap().get(node);
    // get the change-event.
    return (SimpleBasedTextNodeEvent)getRepository().get(ceID);
  }

  /**
   * Stores only the ID, replacing any earlier mapping for the node.
   */
  public void put(ImmutableModelNode node,SimpleBasedTextNodeEvent simpleBasedTextNodeEvent)
  {
    // get the change-event's ID.
    Long ceID = simpleBasedTextNodeEvent.getIdentifier();
    getSimpleBasedTextNodesMap().put(node,ceID);
  }
  
  /**
   * Removes only the node mapping; the event stays in the repository.
   */
  public void remove(ImmutableModelNode node)
  {
    getSimpleBasedTextNodesMap().remove(node);
  }

  public boolean containsKey(ImmutableModelNode node)
  {
    return getSimpleBasedTextNodesMap().containsKey(node); 
  }
    
  private Map<ImmutableModelNode, Long> getSimpleBasedTextNodesMap()
  {
    return mChangeEventRepository.getSimpleBasedTextNodesMap();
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
