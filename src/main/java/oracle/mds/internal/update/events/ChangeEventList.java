package oracle.mds.internal.update.events;

import java.util.List;
import java.util.Map;

import oracle.mds.internal.model.event.ChangeEvent;

/**
 * ChangeEventList represents the list of change-events, backed by the
 * change-event list and the repository of the change-events kept in
 * the ChangeEventRepository.<br/>
 */
public class ChangeEventList
{
  /**
   * Constructor.
   * Stores a reference to ChangeEventRepository.
   * @param changeEventRepository the ChangeEventRepository
   */
  public ChangeEventList(
    ChangeEventRepository changeEventRepository)
  {
    // No copy is taken. Every call reads and writes the repository's own list and map, so other
    // wrappers built on the same repository see the changes at once.
    mChangeEventRepository = changeEventRepository;
  }

  /**
   * Returns the change-event at the specified index.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param index the index
   * @return the change-event corresponding to the specified index
   */
  public ChangeEvent get(
    int index)
  {
    // get the change-event's ID.
    Long ceID = getChangeEventList().get(index);
    // get the change-event.
    return getRepository().get(ceID);
  }

  /**
   * Adds the specified change-event to the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param changeEvent the change-event to be added
   */
  public void add(ChangeEvent changeEvent)
  {
    // get the change-event's ID.
    Long ceID = changeEvent.getIdentifier();
    // The map entry is written before the id is appended. A duplicate id replaces the stored event
    // but adds a second entry to the list.
    getRepository().put(ceID,changeEvent);
    getChangeEventList().add(ceID);
  }

  /**
   * Removes the specified change-event from the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param changeEvent the change-event to be removed
   */
  public void remove(ChangeEvent changeEvent)
  {
    // get the change-event's ID.
    Long ceID = changeEvent.getIdentifier();
    // Drops the event from the map and the first equal id from the list. Node maps that still hold
    // this id will then resolve it to null.
    getRepository().remove(ceID);
    getChangeEventList().remove(ceID);
  }

  /**
   * Removes the change-event at the specified index from the list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param index the index of the change-event to be removed
   */
  public void remove(
    int index)
  {
    // get the change-event's ID.
    Long ceID = getChangeEventList().get(index);
    // ceID is a Long, so the next line calls List.remove(Object), not remove(int). If ids repeat,
    // it drops the first equal id, which may come before index.
    getRepository().remove(ceID);
    getChangeEventList().remove(ceID);
  }

  /**
   * Returns the size of the change-event list.
   * The list is obtained from the instance of ChangeEventRepository.
   * @return the size of change-event list
   */
  public int size()
  {
    return getChangeEventList().size();
  }

  /**
   * Returns the true or false depending on change-event list is empty or not.
   * The list is obtained from the instance of ChangeEventRepository.
   * @return the true or false depending on change-event list is empty or not
   */
  public boolean isEmpty()
  {
    return getChangeEventList().isEmpty();
  }

  /**
   * Returns the true or false depending on change-event list contains
   * specified change event or not.
   * The list is obtained from the instance of ChangeEventRepository.
   * @param changeEvent the change event
   * @return the true or false depending on change-event list contains
   * specified change-event or not
   */
  public boolean contains(ChangeEvent changeEvent)
  {
    // get the change-event's ID.
    Long ceID = changeEvent.getIdentifier();
    // Compares ids only, so a different event object with the same identifier counts as contained.
    return getChangeEventList().contains(ceID);
  }

  /**
   * Removes all the change-events from the list.
   * The list is obtained from the instance of ChangeEventRepository.
   */
  public void clear()
  {
    // The node maps, the sibling references and the move-event ids are cleared with the list.
    getChangeEventList().clear();
    getRepository().clear();
    mChangeEventRepository.getTipLayerInsertedNodesMap().clear();
    mChangeEventRepository.getNonTipLayerDeletedNodesMap().clear();
    mChangeEventRepository.getPlaceHolderNodesMap().clear();
    mChangeEventRepository.getSiblingReferencedInsertEventsMap().clear();
    mChangeEventRepository.getMoveEventsCollection().clear();
    mChangeEventRepository.getSimpleBasedTextNodesMap().clear();
  }

  /**
   * Fetched on every call rather than cached, so the wrapper always uses the collection the
   * repository currently holds.
   */
  private List<Long> getChangeEventList()
  {
    return mChangeEventRepository.getChangeEventList();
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
