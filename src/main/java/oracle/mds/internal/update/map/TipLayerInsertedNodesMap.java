package oracle.mds.internal.update.map;

import java.util.Map;
import java.util.Set;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;

/**
 * TipLayerInsertedNodesMap represents list of insert-events that are 
 * qualified to be a tip-layer node and these events require that a new 
 * version of the inserted node be added to the tip layer.<br/>
 *
 */
public class TipLayerInsertedNodesMap
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   */
  public TipLayerInsertedNodesMap(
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
  public InsertEvent get(ImmutableModelNode node)
  {
    // get the change-event's ID associated with the target-node.
    Long ceID = getTipLayerInsertedNodesMap().get(node);
    // get the change-event.
    return (InsertEvent)getRepository().get(ceID);
  }

  /**
   * Maps the specified change-event with the target-node.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param node the target-node
   * @param insertEvent the change-event
   */
  public void put(
    ImmutableModelNode node,InsertEvent insertEvent)
  {
    // get the change-event's ID.
    Long ceID = insertEvent.getIdentifier();
    // Stores the id only, replacing any event already mapped to this node. get resolves it later
    // through the repository.
    getTipLayerInsertedNodesMap().put(node,ceID);
  }
  
  /**
   * Removes the insert-event from the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param node the node associated with insert-event
   */
  public void remove(ImmutableModelNode node)
  {
    // The insert event itself stays in the repository. Any sibling references tracked for it are
    // left as they are.
    getTipLayerInsertedNodesMap().remove(node);
  }

  /**
   * Returns true if the list contains insert-event for the specified target-node.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param node the target-node
   * @return true if the list contains insert-event for the specified target-node
   */
  public boolean containsKey(ImmutableModelNode node)
  {
    return getTipLayerInsertedNodesMap().containsKey(node); 
  }

  /**
   * Returns the set view of the keys (target-nodes) contained in 
   * the list.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @return the set view of the keys (target-nodes) contained in the 
   * list
   */
  public Set<ImmutableModelNode> keySet()
  {
    // This is a live view of the repository's map. Removing a node through it removes the mapping
    // there too.
    return getTipLayerInsertedNodesMap().keySet();
  }
  
  private Map<ImmutableModelNode, Long> getTipLayerInsertedNodesMap()
  {
    return mChangeEventRepository.getTipLayerInsertedNodesMap();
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
