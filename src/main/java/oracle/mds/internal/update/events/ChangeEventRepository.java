package oracle.mds.internal.update.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;

/**
 * The class ChangeEventRepository represents the change event repository.
 * It maintains:
 * 1) the change event list.
 * 2) the change event repository.
 * 3) nodes which cannot be added directly to tip layer in case of insert event.
 * 4) nodes which cannot be removed from target node's parent.
 *
 */

public class ChangeEventRepository
{

  /**
   * repository for various change events
   */
  private Map<Long, ChangeEvent> mChangeEventRepository =
    new HashMap<Long, ChangeEvent>();

  /**
  * a list of all the eventId's which need to be applied in the order of
  * the events that were received from the client
  */
  private List<Long> mChangeEvents = new ArrayList<Long>();

  /**
  * List/Map of the inserted nodes which couldn't be added to the tip layer
  * immediately at the time when that particular insert event was originally
  * applied. Maintained this as a Map so that we don't have to iterate, value in the
  * map points to the event id of the original insert event which requires
  * that a new version of the inserted node be added to tip layer
  */
  private Map<ImmutableModelNode, Long> mTipLayerInsertedNodes =
      new HashMap<ImmutableModelNode, Long>();

  /**
  * List/map of the existing nodes which are required to be deleted, but just because
  * some of the other insert/updated elements in the client layer are referencing these nodes.
  * This map indicates the original event id of the delete event, so that even if it isn't
  * processed with the currently processing list of events (based on the change events) then
  * it should be processed. This only holds the delete events, which are deleting/removing the
  * internal persistent nodes.
  */
  private Map<ImmutableModelNode, Long> mDeletedExistingNodes =
      new LinkedHashMap<ImmutableModelNode, Long>();

  /**
  * List of the inserted nodes which couldn't be added directly to the model layer nor even to
  * the tip layer, these nodes are like placeholder nodes, which are added to the model layer until
  * the time we automatically delete them when the original/reference insert node is also
  *  deleted from the tip layer.
  */
  private Map<ImmutableModelNode, Long> mPlaceHolders =
          new HashMap<ImmutableModelNode, Long>();

  /**
  * Key is the id of the Insert event that was referenced by siblingPath/relative-uri
  * of the siblingsreferencing event. Value is list of siblingPath referencing
  * event ids of the inserted elements, so that we know
  * which events were referencing each insert event
  */
  private Map<Long, List<Long>> mSiblingReferencedInsertEvents
    = new HashMap<Long, List<Long>>();

  /**
   * ids of the move events, in the order they were tracked
   */
  private Vector<Long> mVecMoveEvents = new Vector<Long>();

  /**
   * HashMap which maintains the references to the nodes from which text node is trying to
   * move/remove from the parent node.
   */
  private Map<ImmutableModelNode, Long> mSimpleBasedTextNodes =
      new HashMap<ImmutableModelNode, Long>();

  /**
   * returns the list of the change events
   * @return list of change events
   */
  public List<Long> getChangeEventList()
  {
    // Returned as is, not copied. ChangeEventList changes it directly. Its order is the order ids
    // were added.
    return mChangeEvents;
  }

  /**
   * returns the hash map of the change events repository
   * @return hash map of change events repository
   */
  public Map<Long, ChangeEvent> getRepository()
  {
    // Ids held in every other collection here are resolved through this map. An id with no entry
    // resolves to null.
    return mChangeEventRepository;
  }
  /**
   * returns list of all the inserted nodes which we couldn't add to the tip layer immediately
   * @return return list of the inserted nodes
   */
  public Map<ImmutableModelNode, Long> getTipLayerInsertedNodesMap()
  {
    // Node keys are matched by equals and hashCode. Each value is the id of the insert event that
    // still needs a tip-layer version.
    return mTipLayerInsertedNodes;
  }

  /**
   * returns list of all the referencing siblingPath events
   * @return return list of referencing siblingPath events
   */
  public Map<Long, List<Long>> getSiblingReferencedInsertEventsMap()
  {
    return mSiblingReferencedInsertEvents;
  }
  /**
   * returns list of all the existing nodes which are to be deleted, mapped to the
   * id of the encompassing delete event
   *
   * @return return list of the deleted nodes
   */
  public Map<ImmutableModelNode, Long> getNonTipLayerDeletedNodesMap()
  {
    // This is a LinkedHashMap, so values() yields delete-event ids in the order nodes were first
    // put. Putting an existing node again keeps its place.
    return mDeletedExistingNodes;
  }


  /**
   * returns list of all the place-holder nodes which we need to manage during
   * the change events application
   *
   * @return return list of the place-holder nodes
   */
  public Map<ImmutableModelNode, Long> getPlaceHolderNodesMap()
  {
    return mPlaceHolders;
  }


  /**
   * Move-event ids are kept in arrival order. MoveEventTracker reads them by index from the newest
   * end.
   */
  public Vector<Long> getMoveEventsCollection()
  {
    return mVecMoveEvents;
  }

  /**
   * Maps a node to the id of its SimpleBasedTextNodeEvent. The wrapper resolves that id through
   * the repository.
   */
  public  Map<ImmutableModelNode, Long> getSimpleBasedTextNodesMap()
  {
    return mSimpleBasedTextNodes;
  }

  /**
   * returns the information about the list of change events received, the change event
   * repository, the tip-layer inserted nodes, the non-tip layer deleted nodes and the
   * placeholder nodes.
   *
   * @return the string representation (change list + tip-layer information + non-tip
   * layer information + place-holder node information.)
   */
  @Override
  public String toString()
  {
    int                         count;
    StringBuffer                stringBuffer;
    Long                        id;
    Iterator<Long>              iterator;
    Map.Entry<Long, ChangeEvent>   entry;
    Set<Map.Entry<Long, ChangeEvent>> entrySet;
    Iterator<Map.Entry<Long, ChangeEvent>> entryIterator;

    // 300 is only the starting capacity. The buffer grows as text is appended.
    stringBuffer = new StringBuffer(300);

    // Change-list information.
    stringBuffer.append("Change-list :").append("\n").
    append("------------------------------").append("\n").
    append("    Count   = ").append(getChangeEventList().size()).append("\n");

    iterator = getChangeEventList().iterator();

    // Numbering is 1-based in the output: the first id prints as "#1. ".
    for(count = 0 ; iterator.hasNext() ; ) {
      id    = iterator.next();
      stringBuffer.append("#").append(++count).append(". ").
      append(id).append("\n");
    }

    stringBuffer.append("------------------------------").append("\n").
    append("\n");

    // Change-event information.
    stringBuffer.append("Change-event repository :").
    append("\n").append("------------------------------").
    append("\n").append("    Count   = ").
    append(getRepository().size()).append("\n");

    entrySet = getRepository().entrySet();
    entryIterator = entrySet.iterator();

    // HashMap iteration order is unspecified, so these entries need not follow the change-list
    // order above.
    for(count = 0 ; entryIterator.hasNext() ; ) {
      entry = entryIterator.next();
      stringBuffer.append("#").append(++count).append(". ").
      append("ID# - ").append(entry.getKey()).append("\n").
      append(entry.getValue().toString()).append("\n");
    }

    stringBuffer.append("------------------------------").append("\n").
    append("\n");



    // Tip-Layer node information.
    stringBuffer.append("Tip-layer node encompassing insert-event id(s) : ");

    // Only event ids are printed, not the nodes. The separator goes only between entries, e.g. ids
    // 3 and 7 give "3, 7".
    Iterator<Long> valueIterator = getTipLayerInsertedNodesMap().values().iterator();

    while(valueIterator.hasNext()) {
      stringBuffer.append(valueIterator.next());

      if(valueIterator.hasNext()) {
        stringBuffer.append(", ");
      }
    }


    // Non-Tip-Layer node information.
    stringBuffer.append("\n").append("\n").
    append("Non-tip layer nodes encompassing delete-event id(s) : ");


    // These ids come out in the map's insertion order.
    valueIterator = getNonTipLayerDeletedNodesMap().values().iterator();

    while(valueIterator.hasNext()) {
      stringBuffer.
      append(valueIterator.next());

      if(valueIterator.hasNext()) {
        stringBuffer.append(", ");
      }
    }


    // Place-holder node information.
    stringBuffer.append("\n").append("\n").
    append("Encompassing event id of Place-holder(s) : ");


    valueIterator = getPlaceHolderNodesMap().values().iterator();

    while(valueIterator.hasNext()) {
      stringBuffer.
      append(valueIterator.next());

      if(valueIterator.hasNext()) {
        stringBuffer.append(", ");
      }
    }


    stringBuffer.append("\n").append("\n");

    // Free-ing up the resource.
    stringBuffer.trimToSize();

    // Move events, sibling references and text-node entries are not part of this text.
    return stringBuffer.toString();
  }
}
