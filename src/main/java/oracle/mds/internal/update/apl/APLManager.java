package oracle.mds.internal.update.apl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.model.event.SiblingNodesReferencingEvent;
import oracle.mds.internal.update.events.ChangeEventRepository;
import oracle.mds.internal.update.map.TipLayerInsertedNodesMap;
import oracle.mds.naming.LocalReference;

/**
 * Maintains Alternate Node Reference priority lists and reference counts for all alternate node
 * priority lists currently active.
 */
public class APLManager
{
  /**
   * Constructor
   *
   * @param changeEventRepository Changed event repository
   * @param tipLayerInsertedNodesMap Tip layered inserted nodes map
   */
  public APLManager(ChangeEventRepository   changeEventRepository,
                    TipLayerInsertedNodesMap tipLayerInsertedNodesMap)
  {
    // The APL repository starts empty. Keys are "APL" followed by the owning event's identifier.
    mChangeEventRepository    = changeEventRepository;
    mTipLayerInsertedNodesMap = tipLayerInsertedNodesMap;
    mAPLRepository            = new HashMap<String, APLHolder>();
  }

  /**
   * Withdraws the tip layer node in the Alternate Node Reference List for an inserted node so
   * that no dependent event will treat any inserted node as a tip layer node.
   * 
   * <p>
   * NOTE : If the first available node in the APL is a non-tip layer node then nothing happens.
   * 
   * @param aplKey Key to the Alternate Node Reference priority list to be invalidated.
   */
  public void invalidateAlternatePriorityListHead(String  aplKey)
  {
    // Returns either the holder's own list or the shared immutable empty list. The early return
    // below keeps an empty result from going further.
    List<AlternateNodeReferenceDetails> alternateNodeReferenceList  = getAlternateReferencePriorityList(aplKey);

    // Nothing to invalidate for a missing or empty APL
    if (alternateNodeReferenceList == null || alternateNodeReferenceList.size() == 0)
    {
      return;
    }

    // Only a stale head (its encompassing event no longer in the repository) makes the loop
    // repeat. Each stale head is dropped and the next one examined. Every other path returns after
    // one pass.
    while(alternateNodeReferenceList.size() > 0)
    {
      final AlternateNodeReferenceDetails altNodeReferenceDetails = alternateNodeReferenceList.get(0);

      // Check if the first node in the alternate priority queue is a non-tip layer node.
      if (altNodeReferenceDetails.getReferencedNodeType() != SiblingNodesReferencingEvent.ReferencedNodeType.TIP) 
      {
        // Nothing is done. Return.
        return;
      }

      Long encompassingEventID = altNodeReferenceDetails.getEncompassingEventID();

      // The encompassing event has left the repository, so this TIP entry can no longer be
      // resolved. Drop it and look at the new head.
      if (!getChangeEventRepository().containsKey(encompassingEventID))
      {
        alternateNodeReferenceList.remove(0);
        continue;
      }
  
      boolean treatedAsTipLayerNode = true;
      
      // The cast requires the repository entry for this ID to be a SiblingNodesReferencingEvent.
      final SiblingNodesReferencingEvent encompassingEvent = (SiblingNodesReferencingEvent)getChangeEventRepository().get(encompassingEventID);

      // The head stays a tip layer node only while the tip layer map still ties its node to the
      // same event recorded when the entry was created.
      if(getTipLayerInsertedNodesMap().containsKey(altNodeReferenceDetails.getReferencedNode()))
      {
        final SiblingNodesReferencingEvent  encompassingEventFromCL = getTipLayerInsertedNodesMap().get(altNodeReferenceDetails.getReferencedNode());
        if(encompassingEventFromCL.getIdentifier() != encompassingEvent.getIdentifier())
        {
          treatedAsTipLayerNode = false;
        }
      }
      else
      {
        treatedAsTipLayerNode = false;
      }

      if(!treatedAsTipLayerNode)
      {
        // The first node in the APL is not a 'tip layer node' any more. Reference it directly as a
        // sibling in the direction of the APL instead, and ensure that the APL has no other references.
        
        String    chosenRelationship    = "after";
        // Not null here, because the APL is non-empty at this point.
        APLHolder.APLDirection  aplDirection  = getAlternateReferencePriorityListDirection(aplKey);
             // A LEFT APL places the node "after" the referenced node, and a RIGHT APL places it
             // "before". This mirrors setAlternatePriorityList, where "before" yields RIGHT.
             if( aplDirection.equals(APLHolder.APLDirection.RIGHT))
             {
               chosenRelationship  = "before";
             }
        // The replacement entry is NON_TIP, so a later invalidation stops at it and leaves it
        // alone.
        AlternateNodeReferenceDetails newDetails = new AlternateNodeReferenceDetails(altNodeReferenceDetails.getReferencedNode(),
                                                                                      encompassingEvent.getNodeReference(),
                                                                                      chosenRelationship); 
        // This edits the holder's own list, so every event sharing this key sees the single
        // replacement entry.
        alternateNodeReferenceList.clear();
        alternateNodeReferenceList.add(newDetails);
        return;
      }

      // A head that is still valid as a tip layer node is kept as it is.
      return;
    }
  }
  
  /**
   * @param event The insert event that requires an alternate node priority list
   * @param vecAlternatePriorityList An array containing reference nodes for the node to be inserted.
   */
  public void setAlternatePriorityList(SiblingNodesReferencingEvent   event,
                                       Vector<ImmutableModelNode>     vecAlternatePriorityList)
  {
    // Create an empty APL
    List<AlternateNodeReferenceDetails> alternatePriorityList = new LinkedList<AlternateNodeReferenceDetails>();
    
    // Establish "next sibling" rule in the APL, if possible
     if( getTipLayerInsertedNodesMap().containsKey( event.getChosenRelatedNode()))
     {
       // The chosen related node is also a tip layer inserted node. However the chosen relationship
       // could be 'parent'.
       final InsertEvent  priorEvent  =  getTipLayerInsertedNodesMap().get(event.getChosenRelatedNode());
       final List<Long>   dependentList  = priorEvent.getImmediateReferencingEventsList();

       if( dependentList != null &&
           dependentList.size() > 0)
       {
         // There is at least one dependent event. If one of them already maintains an APL with the
         // same nodes, share that APL instead of creating a new one.
         for( int i = 0;i  < dependentList.size(); i++) 
         {
           final Long    dependentEventID  = dependentList.get(i);
           // The cast requires every immediate referencing event ID to map to a
           // SiblingNodesReferencingEvent.
           final SiblingNodesReferencingEvent  dependentEvent  = (SiblingNodesReferencingEvent)getChangeEventRepository().get(dependentEventID);

           // Skip the event itself
           if( !dependentEventID.equals( event.getIdentifier()))
           {
                if( dependentEvent.maintainsAlternateReferencePriorityList())
                {
                  String  aplKey  = dependentEvent.getAlternateReferencePriorityListKey();
                  // Vector.equals compares element by element in order, so an APL is shared only
                  // when it holds the same nodes in the same order.
                  if( vecAlternatePriorityList.equals( getAlternatePriorityNodes( aplKey)))
                  {
                    // Sharing increments the reference count. When either event later releases the
                    // key, the holder survives until the other one releases too.
                    event.setAlternateReferencePriorityListKey( aplKey);
                    // lock the APL so that it doesn't disappear under us
                    lockAlternateReferencePriorityList( aplKey);
                    return;
                  }
                }
           }
       }
     }
     }
       
    // Add tip layer insert events
    InsertEvent     lastTipLayerEvent       =  null;
    // insert event at the last but one index of APL
    // Last but one (i.e. (aplSize - 1)th) node of the APL can either be in the tip layer or not.
       
    int aplSize = vecAlternatePriorityList.size();
    // The vector must hold at least one node, since get(aplSize - 1) below throws otherwise. With
    // exactly one node, no TIP entries are built and lastTipLayerEvent stays null.
    if( aplSize > 1 )
    {
    // Don't treat the last element as part of the tip layered nodes. This last index can belong to
    // a tip layer node or it can belong to a non-tip layer node. Regardless of whether it is in
    // the tip layer or not, it cannot be added to the APL since it requires special treatment later.
    for( int i = 0; i  < aplSize - 1; i++) 
         {
           // Nodes missing from the tip layer map are skipped. Only tip layer nodes among the
           // first aplSize - 1 become TIP entries.
           if( getTipLayerInsertedNodesMap().containsKey(vecAlternatePriorityList.get(i)))
           {
             final InsertEvent curInsertEvent = getTipLayerInsertedNodesMap().get(vecAlternatePriorityList.get(i));
             alternatePriorityList.add(new AlternateNodeReferenceDetails(vecAlternatePriorityList.get(i), 
                                                                          curInsertEvent));
         }
       }
         // This is the event of the second-to-last node, or null if that node is not in the map.
         // For nodes [A, B, C], A and B are TIP candidates, and B's event is checked against C
         // below.
         lastTipLayerEvent       = getTipLayerInsertedNodesMap().get(vecAlternatePriorityList.get(aplSize - 2));
       }
    ImmutableModelNode lastAltNode  = vecAlternatePriorityList.get(aplSize - 1);
         
    // If the second-to-last node's event was anchored on the last node, the final entry reuses
    // that event's relationship and reference.
    if( lastTipLayerEvent != null &&
        lastTipLayerEvent.getChosenRelatedNode().equals(lastAltNode))
    {
         if( lastTipLayerEvent.getChosenRelationship() == "parent")
         {
           // As a child of a parent, the new node goes first when this event inserts "after", and
           // last otherwise.
           String  childPosition = "last";
           if( event.getChosenRelationship().equals("after"))
           {
             childPosition = "first";
           }
           alternatePriorityList.add(new AlternateNodeReferenceDetails(lastTipLayerEvent.getChosenRelatedNode(),
                                                                        lastTipLayerEvent.getChosenRelatedNodeReference(),
                                                                        "parent", childPosition));
         }
         else
         {
           alternatePriorityList.add(new AlternateNodeReferenceDetails(lastTipLayerEvent.getChosenRelatedNode(),
                                                                        lastTipLayerEvent.getChosenRelatedNodeReference(),
                                                                        lastTipLayerEvent.getChosenRelationship()));
         }
    }
    else
    {
      // Otherwise the final entry is built from this event's own relationship toward the last
      // node.
      String  chosenRelationShip  = event.getChosenRelationship();
           // Indication that our chosen related node is the parent of the node that 'pushed us
           // off the track'.
           if( event.getParentNode().equals( lastAltNode))
           {
             chosenRelationShip  = "parent";
           }
           if( chosenRelationShip == "parent")
           {
             String  childPosition = "last";
             if( event.getChosenRelationship().equals("after"))
             {
               childPosition = "first";
             }
           // The parent reference and brittleness come from the event, not from the model
           // document.
           alternatePriorityList.add(new AlternateNodeReferenceDetails(lastAltNode,  
                                                                            event.getParentReference(), 
                                                                            chosenRelationShip,
                                                                            childPosition,
                                                                            event.getParentReferenceBrittleness()));
           }
           else
           {
           // By the casts below, element 0 is the LocalReference and element 1 is a Boolean
           // brittleness flag.
           Object[]  lrInfo  = event.getModelDocument().getReferenceAndBrittleness( lastAltNode);
           alternatePriorityList.add(new AlternateNodeReferenceDetails(lastAltNode,  
                                                                            (LocalReference)lrInfo[0], 
                                                                            chosenRelationShip,
                                                                            ((Boolean)lrInfo[1]).booleanValue()));
           }
         }

    // Create an Alternate Reference priority list using the ordered internal list. Use the Insert event
    // ID as the tag for the APL and add it to the repository.
    
    String                  aplKey            = "APL" + event.getIdentifier();
    // Only "before" yields RIGHT. Every other relationship, including "parent", yields LEFT.
    APLHolder.APLDirection  aplDirection      = APLHolder.APLDirection.LEFT;

       if( event.getChosenRelationship().equals("before"))
       {
         aplDirection       = APLHolder.APLDirection.RIGHT;
       }
    // For an event with identifier 42 the key is "APL42". HashMap.put replaces any holder already
    // under that key, and its reference count with it.
    put( aplKey, alternatePriorityList, aplDirection);

    // Track the priority list key in the calling insert event
    event.setAlternateReferencePriorityListKey( aplKey);
  }

  /**
   * Returns a flag indicating whether the APL contents maintained by this object
   * is valid.
   * 
   * @param   event  The insert event for which we need to determine if APL is valid.
   * @return  true if   APL is valid  false otherwise
   */
  public boolean maintainsAlternateReferencePriorityList( SiblingNodesReferencingEvent   event)
  {
    // This query changes state: a missing or empty APL is removed, and the event's key is cleared
    // so later calls return false at once.
    if( event.maintainsAlternateReferencePriorityList())
    {
      APLHolder aplHolder = mAPLRepository.get( event.getAlternateReferencePriorityListKey());
      if( aplHolder != null &&
          aplHolder.getAlternatePriorityList().size() > 0)
      { 
       return true;
      }
      else
      {
        mAPLRepository.remove( event.getAlternateReferencePriorityListKey());
        event.setAlternateReferencePriorityListKey( null);
      }
    }

    return false;
  }

  /**
   * Returns the alternate references priority list for the event.
   * 
   * @param   event   The insert event for which we need alternate reference.
   * 
   * @return Alternate node priority list for the insert event.
   */
  public List<AlternateNodeReferenceDetails> getAlternateReferencePriorityList(SiblingNodesReferencingEvent   event)
  {
    if( maintainsAlternateReferencePriorityList(event))
    {
        return getAlternateReferencePriorityList(event.getAlternateReferencePriorityListKey());
    }
    // Immutable shared empty list, so callers must not add to it.
    return Collections.emptyList();
  }

  /**
   * Returns the alternate references priority list for the event.
   * 
   * @param   aplKey  Refers to the APL that needs to be returned.
   * 
   * @return Alternate node priority list for the insert event.
   */
  public List<AlternateNodeReferenceDetails> getAlternateReferencePriorityList(String  aplKey)
  {
    // A holder with an empty list is reported the same as a missing one.
    APLHolder aplHolder = mAPLRepository.get(aplKey);
    if( aplHolder != null &&
        aplHolder.getAlternatePriorityList().size() > 0)
    { 
      return aplHolder.getAlternatePriorityList();
    }

    return Collections.emptyList();
  }

  /**
   *  Returns the Alternate Node Priority List direction for the given key.
   *
   *  @param aplKey The key using which APL is to be found.
   *               If the given APL doesn't exist null is returned for APLDirection.
   */
  public APLHolder.APLDirection getAlternateReferencePriorityListDirection(String  aplKey)
  {
    // Returns null for both a missing and an empty APL, so callers need a non-empty APL to get a
    // direction.
    APLHolder aplHolder = mAPLRepository.get(aplKey);
    if( aplHolder != null && aplHolder.getAlternatePriorityList().size() > 0)
    {
      return aplHolder.getAPLDirection(); 
    }
    return null;
  }

  /*
   * Returns an ordered array of Model Nodes of the APL matching the given key. 
   */
  Vector<ImmutableModelNode> getAlternatePriorityNodes( String aplKey)
  {
      // A missing key gives a new empty Vector, which matches only an empty node vector in
      // setAlternatePriorityList.
      if( mAPLRepository.containsKey( aplKey))
      {
      return  mAPLRepository.get( aplKey).getAlternatePriorityNodes();
      }
    return new Vector<ImmutableModelNode>();
  }

  private void put( String                                      aplKey,
                    List<AlternateNodeReferenceDetails> aplList,
                    APLHolder.APLDirection  aplDirection)
  {
    APLHolder aplHolder = new APLHolder(aplList, aplDirection);

    mAPLRepository.put( aplKey, aplHolder);

    // Ensure the current event will be using the APL
    lockAlternateReferencePriorityList( aplKey);
  }
  /**
   * Returns a flag indicating whether the last node in the given APL refers to a non-tip layer node 
   * which is brittle.
   *
   * @param aplKey The key using which APL is to be found. 
   */
  public boolean isBrittleNonTipLayerNodeInAPL(String aplKey)
  {
    // Never null. The result comes from the last entry only, and TIP entries always report false.
    final List<AlternateNodeReferenceDetails> aplList = getAlternateReferencePriorityList( aplKey);
    
     if( (aplList != null) && 
         (aplList.size() > 0))
     {
       // The brittle flag of last node in the APL list denotes whether the node is a brittle node.
       return aplList.get(aplList.size() - 1).isNonTipLayerNodeBrittle();
     }
    
    return false;  
  }

  /**
   * Lock the APL to prevent automatic deletion.
   *
   */
  public void lockAlternateReferencePriorityList(String   aplKey)
  {
    // Unknown keys are ignored without error.
    if( mAPLRepository.containsKey( aplKey))
    {
      mAPLRepository.get( aplKey).incrementReferenceCount();
    }
  }

  /**
   * Release the APL and permit automatic deletion.
   *
   */
  public void releaseAlternateReferencePriorityList(String aplKey)
  {
    if( mAPLRepository.containsKey( aplKey))
    {
      APLHolder aplHolder = mAPLRepository.get( aplKey);
      // The count never drops below zero, so extra releases cannot underflow it.
      if (aplHolder.getReferenceCount() > 0)
        {
        aplHolder.decrementReferenceCount();
      }
      // The list is cleared before removal. Anyone still holding it from
      // getAlternateReferencePriorityList then sees it empty.
      if (aplHolder.getReferenceCount() <= 0)
      {
        // All references to the APL have been released, remove it
        aplHolder.getAlternatePriorityList().clear();
        mAPLRepository.remove( aplKey);
      }
    }
  }
 
    /**
     * Returns human readable string with APLManager details. For debug purpose.
     * 
     * @return Details of APLManager.
     */
    @Override
    public String toString()
    {
      StringBuffer  logInfo = new StringBuffer(300);
      logInfo.append("APL Repository :")
             .append("\n")
             .append("------------------------------")
             .append("\n");

      if( mAPLRepository.size() > 0)
      {
        logInfo.append("    Count   = ")
               .append(mAPLRepository.size())
               .append("\n");

        // HashMap iteration order is unspecified, so the numbering of entries can differ between
        // calls.
        Set<Map.Entry<String, APLHolder>>   entrySet      = mAPLRepository.entrySet();
        Iterator<Map.Entry<String, APLHolder>>   iteratorAPL  = entrySet.iterator(); 

        int  i = 0;
        while( iteratorAPL.hasNext())
        {
          Map.Entry<String, APLHolder>    entry     = iteratorAPL.next();
          logInfo.append("#")
                 .append(++i)
                 .append(". ")
                 .append(entry.getKey())
                 .append("\n")
                 .append(entry.getValue().toString())
                 .append("\n");
        }
    }
      else
      {
        logInfo.append("    << EMPTY >> ")
               .append("\n");
      }
      logInfo.append("------------------------------")
             .append("\n");
      logInfo.trimToSize();

      return logInfo.toString();
      }

  private Map<Long,ChangeEvent>  getChangeEventRepository()
  {
    // This is the repository's live map, so removals there show up in the containsKey checks
    // above.
    return mChangeEventRepository.getRepository();
  }

  private TipLayerInsertedNodesMap  getTipLayerInsertedNodesMap()
  {
    return mTipLayerInsertedNodesMap;
  }

    // Top level event repository
  private ChangeEventRepository   mChangeEventRepository;

  /**
   * Keys are "APL" plus the identifier of the event that created the APL.
   */
  private Map<String, APLHolder>  mAPLRepository;

  private TipLayerInsertedNodesMap mTipLayerInsertedNodesMap;
}
