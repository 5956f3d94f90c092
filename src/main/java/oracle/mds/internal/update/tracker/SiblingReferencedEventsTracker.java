package oracle.mds.internal.update.tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.model.event.SiblingNodesReferencingEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;
import oracle.mds.internal.update.map.TipLayerInsertedNodesMap;

/**
 * SiblingReferencedEventsTracker keeps track of the tip-layer insert-events
 * (referenced) and the ids of the sibling(s) referencing events that
 * reference them.<br/>
 *
 */
public class SiblingReferencedEventsTracker
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   * @param tipLayerInsertedNodesMap the map of tip-layer inserted nodes
   */
  public SiblingReferencedEventsTracker(
      ChangeEventRepository changeEventRepository, TipLayerInsertedNodesMap tipLayerInsertedNodesMap)
  {
    // Reference lists are stored in the repository's map, keyed by the referenced insert event's
    // id.
    mChangeEventRepository = changeEventRepository;
    // Related nodes are looked up through this map to find the insert event they belong to.
    mTipLayerInsertedNodesMap = tipLayerInsertedNodesMap;
  }
  
  /**
   * Keep track of either siblings or child node referencing events.
   * Track only when they are referencing to tip-layer.
   * @param siblingNodeReferencingEvent - sibling(s) referencing event used 
   * by insert or update event
   */
  public void trackSiblingNodesReferencingEvents(
        SiblingNodesReferencingEvent siblingNodeReferencingEvent)
  { 
    String chosenRelationship = siblingNodeReferencingEvent.getChosenRelationship();
    if((chosenRelationship == "after" || chosenRelationship == "before") && (getTipLayerInsertedNodesMap().containsKey(
        siblingNodeReferencingEvent.getChosenRelatedNode())))
    {
      // The related node is a key in the tip-layer map here. If its id has no repository entry,
      // this gives null and the overload below fails on it.
      InsertEvent referencedInsertEvent = getTipLayerInsertedNodesMap().get(
          siblingNodeReferencingEvent.getChosenRelatedNode());
      trackSiblingNodesReferencingEvents(
          referencedInsertEvent, siblingNodeReferencingEvent);
    }
  }
  
  /**
   * Tracks the pair directly, without checking the tip-layer map.
   */
  public void trackSiblingNodesReferencingEvents(InsertEvent insertEvent, 
        SiblingNodesReferencingEvent siblingNodeReferencingEvent)
  {
    // An empty list is created on the first reference, so the lookup below never returns null.
    if(!containsKey(insertEvent))
      put(insertEvent);
    
    // get the change-event's ID.
    Long referencingEventID = siblingNodeReferencingEvent.getIdentifier();
    List<Long> referencingElements = get(insertEvent);
     
    // Repeats are skipped and first-seen order is kept. For example, events 5, 9, 5 give [5, 9].
    if(!referencingElements.contains(referencingEventID)) {
      referencingElements.add(referencingEventID);
    }
  }
  
  /**
   * Removes the referencing event ids tracked for the referenced insert-event.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param insertEvent the referenced insert-event
   */
  public void remove(InsertEvent insertEvent)
  {
    Long ceID = insertEvent.getIdentifier();
    // Removes the whole list. The referencing events themselves stay in the repository.
    getSiblingReferencedInsertEventsMap().remove(ceID);
  }

  /**
   * Returns true if referencing event ids are tracked for the referenced
   * insert-event.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param insertEvent the referenced insert-event
   * @return true if referencing event ids are tracked for the referenced
   * insert-event
   */
  public boolean containsKey(InsertEvent insertEvent)
  {
    Long ceID = insertEvent.getIdentifier();
    return getSiblingReferencedInsertEventsMap().containsKey(ceID);
  }
  
  /**
   * Maps the referenced insert-event to an empty list of referencing event ids.
   * The corresponding repository of change-event is obtained from the 
   * instance of ChangeEventRepository.
   * @param insertEvent the referenced insert-event
   */
  private void put(InsertEvent insertEvent)
  {
    // get the change-event's ID.
    Long ceID = insertEvent.getIdentifier();
    // Only reached after containsKey returned false, so an existing list is never replaced.
    getSiblingReferencedInsertEventsMap().put(ceID,new ArrayList<Long>());
  }
  
  private List<Long> get(InsertEvent insertEvent)
  {
    Long ceID = insertEvent.getIdentifier();
    return getSiblingReferencedInsertEventsMap().get(ceID);
  }
  
  private TipLayerInsertedNodesMap getTipLayerInsertedNodesMap()
  {
    return mTipLayerInsertedNodesMap;
  }
    
  private Map<Long,List<Long>> getSiblingReferencedInsertEventsMap()
  {
    return mChangeEventRepository.getSiblingReferencedInsertEventsMap();
  }
  
  /**
   * Instance of ChangeEventRepository.
   */
  private ChangeEventRepository mChangeEventRepository;
  /**
   * Map of the tip-layer inserted nodes.
   */
  private TipLayerInsertedNodesMap mTipLayerInsertedNodesMap;
}
