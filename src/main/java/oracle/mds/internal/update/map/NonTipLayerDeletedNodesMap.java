package oracle.mds.internal.update.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.DeleteEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;

/**
 * NonTipLayerDeletedNodesMap represents the list of delete-events that 
 * are qualified to be a non-tip-layer node.<br/>
 */
public class NonTipLayerDeletedNodesMap
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   */
  public NonTipLayerDeletedNodesMap(
      ChangeEventRepository changeEventRepository)
  {
    // All state lives in the repository's maps. This class holds only the reference.
    mChangeEventRepository = changeEventRepository;
  }

  /**
   * Returns the change-event associated with the specified target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @return the change-event corresponding to the specified target-node
   */
  public DeleteEvent get(
      ImmutableModelNode node)
  {
    // get the change-event's ID associated with the target-node.
    Long ceID = getNonTipLayerDeletedNodesMap().get(node);
    // get the change-event.
    return (DeleteEvent)getRepository().get(ceID);
  }

  /**
   * Maps the specified change-event with the target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @param deleteEvent the change-event
   */
  public void put(
      ImmutableModelNode node,DeleteEvent deleteEvent)
  {
    // get the change-event's ID.
    Long ceID = deleteEvent.getIdentifier();
    // Only the id is stored. The event must already be in the repository, or get and values yield
    // null for it. A node already present is remapped to this event.
    getNonTipLayerDeletedNodesMap().put(node,ceID);
  }

  /**
   * Removes the deleted-event from the list.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the node associated with delete-event
   */
  public void remove(ImmutableModelNode node)
  {
    // Removes only the node mapping. The delete event stays in the repository and the change list.
    getNonTipLayerDeletedNodesMap().remove(node);
  }

  /**
   * Returns true if the list contains deleted-event for the specified 
   * target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @return true if the list contains deleted-event for the specified 
   * target-node
   */
  public boolean containsKey(ImmutableModelNode node)
  {
    return getNonTipLayerDeletedNodesMap().containsKey(node);
  }

  /**
   * Returns the collection of deleted-event present in the list.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @return the collection of deleted-event present in the list
   */
  public Collection<DeleteEvent> values()
  {
    // get the collection of change-events' ID.
    Collection<Long> deleteEventIDsCollection = 
        getNonTipLayerDeletedNodesMap().values();      
    // Sized to the number of ids. The result is a new list, so later map changes do not show in
    // it.
    Collection<DeleteEvent> deleteEventsCollection = 
        new ArrayList<DeleteEvent>(deleteEventIDsCollection.size());                 
    
    // get the change-events.
    Iterator<Long> deleteEventsIDIterator = deleteEventIDsCollection.iterator();
    
    while(deleteEventsIDIterator.hasNext()) {
      // Entries follow the map's insertion order. An id with no repository entry adds null.
      deleteEventsCollection.add(
          (DeleteEvent)getRepository().get(deleteEventsIDIterator.next()));
    }
    
    return deleteEventsCollection;
  }
  
  private Map<ImmutableModelNode, Long> getNonTipLayerDeletedNodesMap()
  {
    return mChangeEventRepository.getNonTipLayerDeletedNodesMap();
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
