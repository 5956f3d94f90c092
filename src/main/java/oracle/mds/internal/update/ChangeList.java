package oracle.mds.internal.update;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Type;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.MDSProperties;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelNode;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.model.TraversalType;
import oracle.mds.internal.model.dom.DOMModelNode;
import oracle.mds.internal.model.event.ChangeAttributeEvent;
import oracle.mds.internal.model.event.ChangeElementEvent;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.DeleteEvent;
import oracle.mds.internal.model.event.EventType;
import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.model.event.MakePreviousInsertEventSemiOpaque;
import oracle.mds.internal.model.event.ModifyAttributeEvent;
import oracle.mds.internal.model.event.MoveEvent;
import oracle.mds.internal.model.event.OpaqueEvent;
import oracle.mds.internal.model.event.RemoveCustomizationsAttributeEvent;
import oracle.mds.internal.model.event.RemoveCustomizationsEvent;
import oracle.mds.internal.model.event.RemoveCustomizationsTextNodeEvent;
import oracle.mds.internal.model.event.ReplaceEvent;
import oracle.mds.internal.model.event.SiblingNodesReferencingEvent;
import oracle.mds.internal.model.event.SimpleBasedTextNodeEvent;
import oracle.mds.internal.model.event.TextNodeModifiedEvent;
import oracle.mds.internal.naming.BrittleLocalReferenceException;
import oracle.mds.internal.update.apl.APLManager;
import oracle.mds.internal.update.apl.AlternateNodeReferenceDetails;
import oracle.mds.internal.update.events.ChangeEventList;
import oracle.mds.internal.update.events.ChangeEventRepository;
import oracle.mds.internal.update.map.NonTipLayerDeletedNodesMap;
import oracle.mds.internal.update.map.TipLayerInsertedNodesMap;
import oracle.mds.internal.update.tracker.MoveEventTracker;
import oracle.mds.internal.update.tracker.PlaceHolderTracker;
import oracle.mds.internal.update.tracker.SiblingReferencedEventsTracker;
import oracle.mds.internal.update.tracker.SimpleBasedTextNodeEventsTracker;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.internal.util.MDSTracer;
import oracle.mds.internal.util.StringUtil;
import oracle.mds.internal.util.TypeUtil;
import oracle.mds.naming.LocalReference;

import org.w3c.dom.Node;

/**
 * Keeps track of all the changes a customization has so that they can be
 * written out onto disk.
 */
public class ChangeList
{
    public ChangeList()
    {
        //Determines whether Exception should be thrown when customization attempts brittle-xpath
        final String allowBrittleXpath = MDSProperties.getAllowBrittleXPath();
        mAllowBrittleXpath = Boolean.parseBoolean(allowBrittleXpath);

        mTracing = MDSTracer.CUST_UPDATE.willTrace();

        mChangeEventRepository = new ChangeEventRepository();

        mChangeEventList =  new ChangeEventList(mChangeEventRepository);

        mTipLayerInsertedNodesMap = new TipLayerInsertedNodesMap(mChangeEventRepository);

        mNonTipLayerDeletedNodesMap = new NonTipLayerDeletedNodesMap(mChangeEventRepository);

        mPlaceHolderTracker = new PlaceHolderTracker(mChangeEventRepository);

        mMoveEventTracker = new MoveEventTracker(mChangeEventRepository);

        mSiblingRefEventsTracker = new SiblingReferencedEventsTracker(mChangeEventRepository, mTipLayerInsertedNodesMap);

        mSimpleBasedEventsTracker = new SimpleBasedTextNodeEventsTracker(mChangeEventRepository);

        mAPLManager = new APLManager(mChangeEventRepository, mTipLayerInsertedNodesMap);
    }

    /**
     * @return List of all the changes, in the order they were added
     */
    public ChangeEventList getChangeEventList()
    {
        return mChangeEventList;
    }

    public void setNoExceptionForBrittleXpath(boolean noExcepForBrittleXpath) {
    	mNoExceptionForBrittleXpath = noExcepForBrittleXpath;
    }

    /**
     * Adds an event to the list.
     * This method might optimize the event-sequence (process the input
     * parameter and the list of existing events which are already added to
     * the list).<br><br>
     *
     * @param  event The event to add to the list
     * @return the event that gets added to the list, or null if it was
     *         combined with earlier events.
     * @throws oracle.mds.internal.naming.BrittleLocalReferenceException
     */
    public ChangeEvent addEvent(ChangeEvent event)
            throws BrittleLocalReferenceException
    {
        if (mTracing)
        {
            MDSTracer.CUST_UPDATE.trace("\nChangeList.addEvent received ChangeEvent\n" +
                  event.toString());
        }

        //retake snapshot of affected encompassing InsertEvent to reflect state changes
        //due to subsequent edit operations 
        final InsertEvent retookSnapshotOnEvent = retakeInsertEventSnapshot();

        if (event instanceof OpaqueEvent)
        {
            getChangeEventList().add(event);
            
            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nAppended OpaqueEvent.\n");
            }

            return event;
        }

        if (event instanceof RemoveCustomizationsEvent)
        {
            if (event instanceof RemoveCustomizationsAttributeEvent)
            {
                removeAttributeCustomizations((RemoveCustomizationsAttributeEvent) event);
            }
            else if (event instanceof RemoveCustomizationsTextNodeEvent)
            {
                removeTextNodeCustomizations((RemoveCustomizationsTextNodeEvent) event);
            }
            return null;
        }

        if (event instanceof MakePreviousInsertEventSemiOpaque)
        {
            //Applies properties carried from this event to previous InsertEvent of
            //same source node.
            final int size = getChangeEventList().size();
            
            ChangeEvent  previousEvent = null;
            if (size > 0)
            {
                previousEvent = getChangeEventList().get(size - 1);
            }
                        
            if ((previousEvent != null) && (previousEvent instanceof InsertEvent) &&
                    previousEvent.getSource().equals(event.getSource()))
            {
                final MakePreviousInsertEventSemiOpaque curEvent = (MakePreviousInsertEventSemiOpaque) event;
                final InsertEvent prevInsertEvent = (InsertEvent) previousEvent;
                
                //Applying changes to previous InsertEvent.
                prevInsertEvent.setSemiOpaqueEvent(true);
                prevInsertEvent.setAllowParentFallback(false);
                
                //These properties are required to track dependent event involving this node.
                prevInsertEvent.setReferencedOpaqueNodeLocalReference(curEvent.getReferencedOpaqueNodeLocalReference());
                prevInsertEvent.setReferencedOpaqueRelation(curEvent.getReferencedOpaqueRelation());
                
                if (mTracing)
                {
                    MDSTracer.CUST_UPDATE.trace("\nChanges applied to previous InsertEvent.\n");
                }
            }

            return null;
        }

        ImmutableModelNode node = (ImmutableModelNode) event.getSource();
        EventType evType = event.getType();
        
        if ((evType == EventType.INSERT_EVENT) ||
            (evType == EventType.DELETE_EVENT) ||
            (evType == EventType.MODIFY_ATTRIBUTE_EVENT) ||
            (evType == EventType.REMOVE_ATTRIBUTE_EVENT) ||
            (evType == EventType.MODIFY_TEXTNODE_EVENT))
        {
            //Edit operation is being performed on existing/pre-existing descendant
            //of newly inserted node, record this edit operation in form of change to
            //encompassing InsertEvent
            final InsertEvent encompassingInsertEvent = getEncompassingInsertEvent(event);
            
            if (encompassingInsertEvent!= null)
            {
                if ((evType == EventType.DELETE_EVENT) ||
                    (evType == EventType.MODIFY_TEXTNODE_EVENT) ||
                    (evType == EventType.REMOVE_ATTRIBUTE_EVENT))
                {
                    //Snapshot will be refreshed prior to processing of
                    //any events/combining with other events.
                    //This is lazy retake of snap-shot and will only performed 
                    //for last effected encompassing InsertEvent
                    mRetakeSnapshotOnEvent = encompassingInsertEvent;
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nWill result in encompassing InsertEvent refresh.\n");
                    }
                    return null;
                }
                
                //Snapshot of InsertEvent has already been retaken above
                //Nothing to be done.
                if (encompassingInsertEvent == retookSnapshotOnEvent)
                {
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in encompassing InsertEvent refresh.\n");
                    }
                    return null;
                }

                //An insert of a previously deleted node inside the inserted
                //sub-tree is converted to a MoveEvent; any other edit only
                //refreshes the snapshot of the encompassing InsertEvent.

                DeleteEvent deleteEvt = getDeleteEvent(node);
                if ((evType != EventType.INSERT_EVENT) ||
                    (deleteEvt == null))
                {
                    encompassingInsertEvent.retakeSnapshot();
                    encompassingInsertEvent.associateWithSnapshot();
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in encompassing InsertEvent refresh.\n");
                    }
                    return null;
                }

                ImmutableModelNode deletedNode = (ImmutableModelNode) deleteEvt.getSource();
                if (getPlaceHolderTracker().isPlaceHolder(deletedNode))
                {
                    getPlaceHolderTracker().remove(deletedNode);
                }
                getChangeEventList().remove(deleteEvt);
                getNonTipLayerDeletedNodesMap().remove(deletedNode);
                //The boolean flag indicates that this deletion is a part of move operation. 
                markDeleted(deletedNode, false, true);

                event = new MoveEvent(node, deleteEvt.getNodeReference(), 0, deleteEvt.isBrittle().length > 0,
                         event.getModelDocument(), event.getModelFactory());

                if (mTracing)
                {
                    MDSTracer.CUST_UPDATE.trace("\nConverted to MoveEvent.\n" +
                          event.toString());
                }
                                       
                evType = event.getType();
                getTipLayerInsertedNodesMap().remove((ImmutableModelNode)encompassingInsertEvent.getSource());
                getSiblingReferencedEventsTracker().remove(encompassingInsertEvent);
            }
        }

        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            if (evType == EventType.INSERT_EVENT)
            {
                event = combineInsertEvent((InsertEvent) event);
            }
            else if (evType == EventType.DELETE_EVENT)
            {
                event = combineDeleteEvent((DeleteEvent) event);
            }
            else if ((evType == EventType.MODIFY_ATTRIBUTE_EVENT) ||
                     (evType == EventType.REMOVE_ATTRIBUTE_EVENT))
            {
                event = combineChangeAttributeEvent((ChangeAttributeEvent) event,
                                                    evType);
            }

            if (event != null)
            {
                if (event.getType() == EventType.MOVE_EVENT)
                {
                    event = combineMoveEvent((MoveEvent) event);
                    if (event != null)
                    {
                        getMoveEventTracker().add((MoveEvent) event);
                    }
                }
            }
        }
        else
        {
            /*
             * Text node events whose parent element is of simple based type
             * are converted to SimpleBasedTextNodeEvent and combined
             * separately.
             */
          if (evType == EventType.MODIFY_TEXTNODE_EVENT ||
            evType == EventType.DELETE_EVENT ||
            evType == EventType.INSERT_EVENT)
          {
            //Get the parent node
            ImmutableModelNode parentNode = ((ChangeElementEvent)event)
                                                          .getParentNode();
            //Retrieve the schema element definition of the parent element
            ElementDef elemDefParentNode = event.getModelDocument()
                                                           .getElementDef(parentNode);

            if (elemDefParentNode != null)
            {
              Type typeParentNode = TypeUtil.getElementType(elemDefParentNode);

              if (TypeUtil.isSimpleBased(typeParentNode))
              {
                // Must be a SimpleBased
                SimpleBasedTextNodeEvent.MutationType mutationType = null;
                String value = null;

                if (evType == EventType.INSERT_EVENT)
                {
                  mutationType =
                      SimpleBasedTextNodeEvent.MutationType.INSERTED;
                  value = node.getData();
                }
                else if (evType == EventType.MODIFY_TEXTNODE_EVENT)
                {
                  mutationType =
                      SimpleBasedTextNodeEvent.MutationType.CHARACTER_DATA_MODIFIED;
                  value = ((TextNodeModifiedEvent)event).getModifiedValue();
                }
                else if (evType == EventType.DELETE_EVENT)
                {
                  mutationType =
                      SimpleBasedTextNodeEvent.MutationType.DELETED;
                }

                event = new SimpleBasedTextNodeEvent((ImmutableModelNode)event.getSource(),
                                                     event.getModelDocument(),
                                                     event.getModelFactory(),
                                                     mutationType, value);

                if (mTracing)
                {
                    MDSTracer.CUST_UPDATE.trace("\nConverted to SimpleBasedTextNodeEvent.\n" +
                          event.toString());
                }

                // Delegate event specific combination logic
                event = combineSimpleBasedTextNodeEvent((SimpleBasedTextNodeEvent) event);
              }
            }
          }
        }

        if (event != null)
        {
            addEventToChangeList(event);
            
            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nAppended to ChangeList.\n");
            }
        }
        else
        {
            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nResulted in Event optimization.\n");
            }
        }
        
        return event;
    }

    /**
     * Clears all events from the list.
     */
    public void clear()
    {
        getChangeEventList().clear();
    }

    /**
     *  Prepares the change list for commit.
     */
    public void prepareChangeListForCommit()
    {
        //To reflect state of the changed node in the most recent InsertEvent prior to commit.
        //Takes new snap-shot if required
        retakeInsertEventSnapshot();
    }

    /**
     * Removes the last event from the list.
     */
    public void pop()
    {
        if (getChangeEventList().size() > 0)
        {
            final ChangeEvent last = getChangeEventList().get(getChangeEventList().size() - 1);
            final Long id = last.getIdentifier();
            getChangeEventList().remove(getChangeEventList().size() - 1);
            if (last instanceof SiblingNodesReferencingEvent)
                releaseRegisteredDependency((SiblingNodesReferencingEvent) last);
            if (last instanceof DeleteEvent)
                markDeleted((ImmutableModelNode) last.getSource(), false, false);
            mChangeEventRepository.getTipLayerInsertedNodesMap().values().remove(id);
            mChangeEventRepository.getNonTipLayerDeletedNodesMap().values().remove(id);
            mChangeEventRepository.getSimpleBasedTextNodesMap().values().remove(id);
            mChangeEventRepository.getMoveEventsCollection().remove(id);
            
            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nChangeList - Last event popped out.\n");
            }
        }
    }

    /**
     * Returns true if no changes are saved
     */
    public boolean isEmpty()
    {
        return getChangeEventList().isEmpty();
    }

    /**
     * Returns the number of events in the list.
     */
    public int size()
    {
        return getChangeEventList().size();
    }

    /**
     * Returns a string that is used in logs to describe the contents of the 
     * ChangeList: the change-event repository and the APL manager state.
     *
     * @return String for logging
     */
    @Override
    public String toString()
    {
	StringBuffer logInfo = new StringBuffer(300);

	logInfo.append("--------------------------------")
	   .append("\n")
	   .append("Change-event Repository snapshot")
	   .append("\n")
	   .append("--------------------------------")
	   .append("\n")
	   .append("\n");

	logInfo.append(mChangeEventRepository.toString());

	logInfo.append(getAPLManager().toString());
	logInfo.append("\n")
	       .append("\n");
        
	logInfo.append("------------------------------")
	       .append("\n");

	logInfo.trimToSize();
	return logInfo.toString();
    }

    /**
     * Combines an attribute change with earlier events. If the node is part
     * of an inserted snapshot, the change is applied to the snapshot and null
     * is returned; earlier changes of the same attribute on the same node
     * are removed from the list.
     *
     * @param  event ChangeAttributeEvent
     * @return null or event
     */
    private ChangeEvent combineChangeAttributeEvent(ChangeAttributeEvent          event,
                                                    EventType evType )
    {
        ChangeEvent retEvent = event;
        ImmutableModelNode node = (ImmutableModelNode) event.getSource();

        String attrQName = event.getAttributeQName();
        String attrNamespace = event.getAttributeNamespace();

        for (int i = getChangeEventList().size() - 1; i >= 0; i--)
        {
            ChangeEvent currEvt = getChangeEventList().get(i);
            final EventType currEvtTyp = currEvt.getType();
            if (currEvtTyp == EventType.OPAQUE_EVENT ||
                    currEvtTyp == EventType.SIMPLE_BASED_TEXTNODE_EVENT 
                    || currEvt.isMarkedDeleted())
            {
                continue;
            }
            
            if (currEvtTyp == EventType.INSERT_EVENT)
            {
                final InsertEvent insEvt = (InsertEvent) currEvt;
                if ((getTipLayerInsertedNodesMap().containsKey((ImmutableModelNode) currEvt.getSource())) &&
                    !node.equals(currEvt.getSource()))
                {
                    continue;
                }
                else if (getPlaceHolderTracker().isPlaceHolder((ImmutableModelNode) currEvt.getSource()))
                {
                    continue;
                }
                
                final ModelNode cNode = (ModelNode) insEvt.getAssociatedSnapshotNode(node);

                if (cNode != null)
                {
                    /*
                     * If we have reached here then the attribute on the source node of 
                     * ChangeAttributeEvent is actually a part of newly inserted node 
                     * part of InsertEvent whose snapshot has matched. So perform the 
                     * ChangeAttribute on the available snapshot node & return null.
                     */
                    if (evType == EventType.MODIFY_ATTRIBUTE_EVENT)
                    {
                        cNode.setAttribute(null, attrNamespace, attrQName,
                                           ((ModifyAttributeEvent) event).getAttributeValue(), null);
                        
                        if (event.isConfigIdChanged())
                        {
                            for (int j = i; j < getChangeEventList().size(); j++)
                            {
                                final ChangeEvent updateEvt = getChangeEventList().get(j);
                                updateEvt.updateNodeReference(node);
                            }
                        }
                    }
                    else
                    {
                        cNode.removeAttribute(null, attrNamespace, event.getAttributeLocalName(), null);
                    }
                    
                    retEvent = null;
                    break;
                }
            }
            else if ((currEvtTyp == EventType.MODIFY_ATTRIBUTE_EVENT) ||
                     (currEvtTyp == EventType.REMOVE_ATTRIBUTE_EVENT))
            {
                final ChangeAttributeEvent currCaEvt = (ChangeAttributeEvent) currEvt;
                final String currQName = currCaEvt.getAttributeQName();
                final String currNamespace = currCaEvt.getAttributeNamespace();
                final ImmutableModelNode currNode = (ImmutableModelNode) currCaEvt.getSource();

                if (node.equals(currNode) &&
                    (((attrQName == null) && (currQName == null)) ||
                     ((attrQName != null) && attrQName.equals(currQName))) &&
                    (((attrNamespace == null) && (currNamespace == null)) ||
                     ((attrNamespace != null) && attrNamespace.equals(currNamespace))))
                {
                    if ((currEvtTyp == EventType.MODIFY_ATTRIBUTE_EVENT) &&
                        (evType == EventType.MODIFY_ATTRIBUTE_EVENT))
                    {
                        ((ModifyAttributeEvent) event).setOldValue(((ModifyAttributeEvent) currEvt).getOldValue());
                    }
                    
                    getChangeEventList().remove(i);
                }
            }
        }
        
        return retEvent;
    }

    /**
     * Handles nodes inserted into the document and then deleted
     *
     * @param  event
     * @return null or the event. If the ChangeEvent being added to the list is a 
     * DeleteEvent, then check if the node in question was earlier inserted.  
     * <ul>
     *    <li> If the node was newly inserted and nothing references it, then
     *         just delete the corresponding InsertEvent from the list</li>
     *    <li> If the inserted node is still referenced by sibling events, it
     *         is kept as a place holder and the DeleteEvent is recorded</li>
     *    <li> Otherwise the DeleteEvent is recorded for the non-tip layer node</li>
     * </ul>
     */
    private ChangeEvent combineDeleteEvent(DeleteEvent event)
            throws BrittleLocalReferenceException
    {
        final ImmutableModelNode deletedSourceNode = (ImmutableModelNode) event.getSource();
        final InsertEvent prevInsertEvent;
        boolean isCancellableEvent = false;

        if (getTipLayerInsertedNodesMap().containsKey(deletedSourceNode))
        {
            prevInsertEvent = getTipLayerInsertedNodesMap().get(deletedSourceNode);
            isCancellableEvent = isCancellableEvent(prevInsertEvent);

            getTipLayerInsertedNodesMap().remove(deletedSourceNode);

            if (isCancellableEvent)
            {
                MDSTracer.CUST_UPDATE.trace("\nIs a cancellable event.\n");

                //Handles the plumbing work related to delete operation - specially
                //while deleting prevInsertEvent and any associated dependent 
                //events are tracked for post-deletion processes.
                releaseRegisteredDependency(prevInsertEvent);

                if (prevInsertEvent.getImmediateReferencingEventsList() != null &&
                        !prevInsertEvent.getImmediateReferencingEventsList().isEmpty())
                {
                    final String chosenRelationship = prevInsertEvent.getChosenRelationship();
                    final LocalReference chosenRelatedNodeReference = prevInsertEvent.getChosenRelatedNodeReference();
                    final ImmutableModelNode chosenRelatedNode = prevInsertEvent.getChosenRelatedNode();
                    boolean markAsNontip = false;
                    
                    //Determine if resulting change-list will reference TIP or NON_TIP event.
                    //Mark events wrt same.
                    if (prevInsertEvent.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP ||
                        !getTipLayerInsertedNodesMap().containsKey(chosenRelatedNode))
                    {
                        markAsNontip = true;
                    }
                    
                    if (!markAsNontip)
                    {
                        if (getAPLManager().maintainsAlternateReferencePriorityList(prevInsertEvent))
                        {
                            //Invalidate APL head. Won't delete APL it at this point because 
                            //that APL may be used(maintained) by some dependent event using
                            //this event.
                            getAPLManager().invalidateAlternatePriorityListHead(prevInsertEvent.getAlternateReferencePriorityListKey());                        
                        }                        
                    }
                    
                    final Map<String, AlternateNodeReferenceDetails> aplListHeadNodeLookup = new HashMap<>();
                    final List<Long> immediateReferencingEventsList = prevInsertEvent.getImmediateReferencingEventsList();
                    
                    for (int i = 0; i < immediateReferencingEventsList.size(); ++i)
                    {
                        final Long dependentEventID = immediateReferencingEventsList.get(i);
                        final SiblingNodesReferencingEvent dependentEvent = 
                            (SiblingNodesReferencingEvent)getRepository().get(dependentEventID);

                        if (getAPLManager().maintainsAlternateReferencePriorityList(dependentEvent))
                        {
                            AlternateNodeReferenceDetails altNodeReferenceDetails = 
                                aplListHeadNodeLookup.get(dependentEvent.getAlternateReferencePriorityListKey());
                            
                            if (altNodeReferenceDetails == null)
                            {
                                //APL isn't maintained yet - fetch it 
                                final List<AlternateNodeReferenceDetails> alternateNodeReferenceList =
                                    getAPLManager().getAlternateReferencePriorityList(dependentEvent);

                                //Remove APL head
                                altNodeReferenceDetails = alternateNodeReferenceList.remove(0);

                                aplListHeadNodeLookup.put(dependentEvent.getAlternateReferencePriorityListKey(), 
                                                          altNodeReferenceDetails);
                            }
                            
                            boolean markAsNonTip_usesAPL = false;
                            if ( altNodeReferenceDetails.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP)
                            {
                              markAsNonTip_usesAPL = true;
                            }
                            
                            final String dependentEventChosenRelationship = dependentEvent.getChosenRelationship();
                            if (markAsNonTip_usesAPL)
                            {
                                //set properties of the dependentEvent correctly
                                dependentEvent.overrideChosenRelatedNodeReference(altNodeReferenceDetails.getReferencedNodeReference());
                                dependentEvent.overrideChosenRelationship(altNodeReferenceDetails.getChosenRelationship());
                                dependentEvent.overrideChosenRelatedNode(altNodeReferenceDetails.getReferencedNode());

                                if (altNodeReferenceDetails.getChosenRelationship() == "parent")
                                {
                                    //Since parentRelation is chosen it is safe to assume parent is non-tip layer node.
                                    if (dependentEventChosenRelationship == "after")
                                    {
                                        dependentEvent.overrideChildPosition("first");
                                    }
                                    else
                                    {
                                        dependentEvent.overrideChildPosition("last");
                                    }
                                }
                                
                                //release the APL
                                getAPLManager().releaseAlternateReferencePriorityList(dependentEvent.getAlternateReferencePriorityListKey());
                                
                                //set reference type
                                dependentEvent.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP);
                                
                                //set allow parent fall-back
                                markSetAllowParentFallback(dependentEvent);
                            }
                            else
                            {
                                //references tip-layer node
                                final Long encompassingEventID = altNodeReferenceDetails.getEncompassingEventID();
                                final SiblingNodesReferencingEvent encompassingEvent = 
                                    (SiblingNodesReferencingEvent)getRepository().get(encompassingEventID);

                                //set properties of the dependentEvent correctly
                                dependentEvent.overrideChosenRelatedNodeReference(encompassingEvent.getNodeReference());
                                dependentEvent.overrideChosenRelationship(dependentEventChosenRelationship);
                                dependentEvent.overrideChosenRelatedNode(altNodeReferenceDetails.getReferencedNode());
                                
                                //track appropriately
                                encompassingEvent.appendImmediateReferencingEvent(dependentEvent);
                                
                                //set reference type
                                dependentEvent.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.TIP);
                            }
                        }
                        else
                        {
                            final String dependentEventChosenRelationship = dependentEvent.getChosenRelationship();
                            
                            //set properties of the dependentEvent correctly
                            dependentEvent.overrideChosenRelatedNodeReference(chosenRelatedNodeReference);
                            dependentEvent.overrideChosenRelationship(chosenRelationship);
                            dependentEvent.overrideChosenRelatedNode(chosenRelatedNode);

                            if (chosenRelationship == "parent")
                            {
                                //Since parentRelation is chosen it is safe to assume parent is non-tip layer node.
                                if (dependentEventChosenRelationship == "after")
                                {
                                    dependentEvent.overrideChildPosition("first");
                                }
                                else
                                {
                                    dependentEvent.overrideChildPosition("last");
                                }
                            }
                            
                            if (markAsNontip)
                            {
                                //references non-tip layer node
                                dependentEvent.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP);
                                
                                markSetAllowParentFallback(dependentEvent);
                            }
                            else
                            {
                                //references tip-layer node
                                
                                final InsertEvent newprevInsertEvent = getTipLayerInsertedNodesMap().get(chosenRelatedNode);
                                //track appropriately
                                newprevInsertEvent.appendImmediateReferencingEvent(dependentEvent);
                                //set reference type
                                dependentEvent.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.TIP);
                            }
                        }

                        if (!markAsNontip && getAPLManager().maintainsAlternateReferencePriorityList(prevInsertEvent))
                        {
                            //Optimization
                            //inherit dependent APL -> prevEvent APL (pairs of free relations)
                            //proceed if states are valid (APL not maintained before by dependentEvent, 
                            if (!getAPLManager().maintainsAlternateReferencePriorityList(dependentEvent) && 
                                    //dependentEvent must not have traversed to non-tip node.
                                    dependentEvent.getReferencedNodeType() != SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP)
                            {
                                final String prevInsertEventAPLKey = prevInsertEvent.getAlternateReferencePriorityListKey();
                                dependentEvent.setAlternateReferencePriorityListKey(prevInsertEventAPLKey);
                                getAPLManager().lockAlternateReferencePriorityList(prevInsertEventAPLKey);
                            }
                        }
                    }
                }

                if (getAPLManager().maintainsAlternateReferencePriorityList(prevInsertEvent))
                {
                    //Release prevInsertEvent's APL if present
                    getAPLManager().releaseAlternateReferencePriorityList(prevInsertEvent.getAlternateReferencePriorityListKey());
                }

                getSiblingReferencedEventsTracker().remove(prevInsertEvent);
            }

            if (getSiblingReferencedEventsTracker().containsKey(prevInsertEvent))
            {
                /*
                 * If sibling Reference is not a part  
                 * of edit tree then don't delete the event.
                 */
                getSiblingReferencedEventsTracker().remove(prevInsertEvent);
                getPlaceHolderTracker().put(deletedSourceNode, prevInsertEvent);
                getNonTipLayerDeletedNodesMap().put(deletedSourceNode, event);
                return event;
            }
            getChangeEventList().remove(prevInsertEvent);
            return null;
        }
        else
        {
            boolean containsMoveOperation = getMoveEventTracker().anyNonTipLayerNodeMovedToThisSubtree(deletedSourceNode);

            /*
             * "Mark Deleted" marks all previously added
             * events to the change list that match the
             * delete target to differentiate them subsequently
             */

            /*
             * If containsMoveOperation is true then don't mark as delete since
             * this is probably a part of move customization.
             */ 

            if (!containsMoveOperation)
            {
                reportBrittleLocalReferences(event);
                markDeleted(deletedSourceNode, true, false);
            }

            /*
             * If the node wasn't previously inserted,
             * then add to the list of deleted nodes
             */

            getNonTipLayerDeletedNodesMap().put(deletedSourceNode, event);
        }

        return event;
    }

    /**
     * Handles the combining of event that would result in new-node's insertion
     * This is valid only when an element/(sub-tree) is getting inserted.
     * @param event
     */
    private ChangeEvent combineInsertEvent(InsertEvent event)
    {
        ChangeEvent retEvent = event;
        final ImmutableModelNode node = (ImmutableModelNode) event.getSource();
        DeleteEvent delEvt = getDeleteEvent(node);
        
        if (delEvt != null)
        {
            final ImmutableModelNode deletedNode = (ImmutableModelNode) delEvt.getSource();
            if (!ChangeListHelper.sameLocation(event, delEvt))
            {
                if (getPlaceHolderTracker().isPlaceHolder(deletedNode))
                {
                    /**
                     * PlaceHolder node has been moved to the tip layer 
                     */
                    getPlaceHolderTracker().remove(deletedNode);
                }
                getChangeEventList().remove(delEvt);
                getNonTipLayerDeletedNodesMap().remove(deletedNode);
                
                retEvent = null;
                
                //Keep the original position when moving within the same parent
                int pos = 0;
                if( ChangeListHelper.sameParent(event, delEvt) )
                {
                	pos = delEvt.getNodePosition();
                }
                retEvent = new MoveEvent(node, delEvt.getNodeReference(), pos, delEvt.isBrittle().length > 0,
                                          event.getModelDocument(), event.getModelFactory());
                if (mTracing)
                {
                    MDSTracer.CUST_UPDATE.trace("\nConverted to MoveEvent.\n" +
                          retEvent.toString());
                }
                markDeleted(deletedNode, false, true);
            }
            else if (!getPlaceHolderTracker().isPlaceHolder(node))
            {
                /**
                 * if the inserted node is the same as the deleted node
                 * then remove the earlier delete event
                 */
                getChangeEventList().remove(delEvt);
                getNonTipLayerDeletedNodesMap().remove(deletedNode);
                retEvent = null;
                markDeleted(deletedNode, false, false);
            }
            else if (getPlaceHolderTracker().isPlaceHolder(node))
            {
                /**
                 * This event is for replace operation by user, 
                 * indicated by the fact that it lies on placeHolder node. Translating into Replace.
                 */
                getChangeEventList().remove(delEvt);
                getNonTipLayerDeletedNodesMap().remove(deletedNode);
                retEvent = null;

                retEvent = new ReplaceEvent(node, deletedNode, delEvt.getNodeReference(), delEvt.isBrittle().length > 0,
                                event.getModelDocument(), event.getModelFactory());

                if (mTracing)
                {
                    MDSTracer.CUST_UPDATE.trace("\nPlaceholder Replace.\nConverted to ReplaceEvent.\n" +
                          retEvent.toString());
                }
                markDeleted(deletedNode, false, true);
            }
        }
        return retEvent;
    }

    /**
     * If the previously added event to the change list was a MOVE_EVENT then
     * there is an opportunity to optimize for the case when the same node is
     * being moved again: the previous MoveEvent is removed.
     *
     * @param event
     *
     * @return the same event.
     */
    private ChangeEvent combineMoveEvent(MoveEvent event)
    {
        if (!getChangeEventList().isEmpty())
        {
            final ChangeEvent prevEvent = getChangeEventList().get(getChangeEventList()
                                                                      .size() -
                                                            1);
            
            if (prevEvent.getType() == EventType.MOVE_EVENT)
            {
                boolean canOptimize = false;
                
                if (prevEvent.getSource().equals(event.getSource()))
                {
                    /*
                     * Nodes are same and equal, so can optimize.
                     */
                    canOptimize = true;
                }
                else if (event.getSource() instanceof DOMModelNode)
                {
                 
                    /*
                     * Nodes are unequal, may be two different nodes and not the same.
                     * There is a chance they are equal nodes. Deep equality evaluator
                     * will help find this out. If they are equal deep try to optimize.
                     * If not equal, proceed as normal.
                     */
                    org.w3c.dom.Node domNode = ((DOMModelNode)event.getSource()).getContent();
                    org.w3c.dom.Node prevDomNode = ((DOMModelNode)prevEvent.getSource()).getContent();
                    
                    if (domNode.isEqualNode(prevDomNode) && prevDomNode.getParentNode() == null)
                    {
                       canOptimize = true;
                    }
                }
                
                if (canOptimize)
                {
                    final MoveEvent prevMoveEvent = (MoveEvent) prevEvent;
                    
                    if (prevMoveEvent.getChosenRelationship() != "parent")
                    {
                        if (getTipLayerInsertedNodesMap().containsKey(prevMoveEvent.getChosenRelatedNode()))
                        {
                            final InsertEvent referencedEncompassingInsertEvent = getTipLayerInsertedNodesMap().get(
                                    prevMoveEvent.getChosenRelatedNode());
                            
                            referencedEncompassingInsertEvent.removeImmediateReferencingEvent(prevMoveEvent);
                        }
                    }
                    
                    getChangeEventList().remove(prevEvent);
                    getMoveEventTracker().remove(prevMoveEvent);
                }
            }
        }
        return event;
    }

    /**
     * Combines the given event with an existing one if there was one already present in
     * the change list.
     *
     * @param event - SimpleBasedTextNodeEvent, the incoming event.
     * @return <b>null</b> - If the combination was successful.
     *         Else return the same event.
     */
    private ChangeEvent combineSimpleBasedTextNodeEvent(SimpleBasedTextNodeEvent event)
    {
        final SimpleBasedTextNodeEvent prevEvent = getSimpleBasedTextNodeEventsTracker().get(event.getParentNode());

        if (prevEvent != null)
        {
            if (event.getMutationType() == SimpleBasedTextNodeEvent.MutationType.INSERTED)
            {
                
                if (prevEvent.getMutationType() == SimpleBasedTextNodeEvent.MutationType.DELETED)
                {
                    prevEvent.setModifiedValue(event.getModifiedValue());

                    /*
                     * Update the CDATA attribute of the previous event incase
                     * it has changed.
                     */
                    prevEvent.setTextNodeAsCDATA(event.isCDATA());

                    prevEvent.setMutationType(SimpleBasedTextNodeEvent.MutationType.CHARACTER_DATA_MODIFIED);
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in state change of previous SimpleBasedTextNodeEvent.\n" +
                              prevEvent.toString());
                    }                    
                    
                    return null;
                }
            } 
            else if (event.getMutationType() == SimpleBasedTextNodeEvent.MutationType.CHARACTER_DATA_MODIFIED)
            {
                if (prevEvent.getMutationType() == SimpleBasedTextNodeEvent.MutationType.INSERTED ||
                    prevEvent.getMutationType() == SimpleBasedTextNodeEvent.MutationType.CHARACTER_DATA_MODIFIED)
                {
                    prevEvent.setModifiedValue(event.getModifiedValue());
                    
                    /*
                     * Update the CDATA attribute of the previous event incase it
                     * has changed.
                     */
                    prevEvent.setTextNodeAsCDATA(event.isCDATA());
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in state change of previous SimpleBasedTextNodeEvent.\n" +
                              prevEvent.toString());
                    }

                    return null;
                }
            }
            else
            {
                if (prevEvent.getMutationType() == SimpleBasedTextNodeEvent.MutationType.INSERTED)
                {
                    getChangeEventList().remove(prevEvent);
                    getSimpleBasedTextNodeEventsTracker().remove(prevEvent.getParentNode());
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in removal of previous SimpleBasedTextNodeEvent.\n" +
                              prevEvent.toString());
                    }

                    return null;
                }
                else if (prevEvent.getMutationType() == SimpleBasedTextNodeEvent.MutationType.CHARACTER_DATA_MODIFIED)
                {
                    prevEvent.setModifiedValue("");
                    prevEvent.setMutationType(SimpleBasedTextNodeEvent.MutationType.DELETED);
                    
                    if (mTracing)
                    {
                        MDSTracer.CUST_UPDATE.trace("\nResulted in state change of previous SimpleBasedTextNodeEvent.\n" +
                              prevEvent.toString());
                    }
                    
                    return null;
                }
            }            
        }
        
        getSimpleBasedTextNodeEventsTracker().put(event.getParentNode(), event);

        return event;
    }


    /**
     * This method removes the given previous customizations previously committed changes
     * @param event - The event that corresponds to the change that has to
     * be reversed
     */
    private void removeAttributeCustomizations(RemoveCustomizationsAttributeEvent event)
    {
        /*
         * Get the reversed change
         */
        final ChangeAttributeEvent changeAttributeEvent = event.getReverseChangeAttributeEvent();
        /*
         * Combining this with any other event should result in the 
         * removal of the previous change 
         */
        combineChangeAttributeEvent(changeAttributeEvent, changeAttributeEvent.getType());
        
        if (mTracing)
        {
            MDSTracer.CUST_UPDATE.trace("\nRemoved previous Attribute Customizations.\n");
        }            
        
    }    
    
    /**
     * This method removes the given previous customizations previously committed changes
     * @param event - The event that corresponds to the change that has to
     * be reversed
     */    
    private void removeTextNodeCustomizations(RemoveCustomizationsTextNodeEvent event)
    {
        final ImmutableModelNode parentNode = 
            event.getReverseChangeElementEvent().getParentNode();

        if (getSimpleBasedTextNodeEventsTracker().containsKey(parentNode))
        {
            final SimpleBasedTextNodeEvent prevEvent = getSimpleBasedTextNodeEventsTracker().get(parentNode);
            getChangeEventList().remove(prevEvent);
            getSimpleBasedTextNodeEventsTracker().remove(parentNode);
            
            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nRemoved previous TextNodeCustomizations.\n");
            }            
            
            return;
        }
    }

    /**
     * Checks if an event is attempting to access an element with a brittle 
     * XPath reference. If so, a diagnostic is issued and, unless brittle
     * references are allowed, an exception is also thrown.
     *
     * @param  event ChangeEvent object to be checked for brittle-xpath
     * @throws oracle.mds.internal.naming.BrittleLocalReferenceException
     */
    private void reportBrittleLocalReferences(ChangeEvent event)
                  throws BrittleLocalReferenceException
    {
        //Brittleness is determined by the ChangeEvent itself.
        final Object[] brittleRefs = event.isBrittle();

        if (brittleRefs.length == 0)
        {
            /*
             * If the length of brittleRefs is 0, then there is nothing to be 
             * looked into.
             */
            return;
        }

        /*
         * Iterate through all of the brittleRefs to prepare the log message.
         */
        StringBuffer logMsg = new StringBuffer();


        logMsg.append(((LocalReference) brittleRefs[0]).getLocalReferenceValue());

        for (int i = 1; i < brittleRefs.length; i++)
        {
            logMsg.append("");
            logMsg.append("");
            logMsg.append(((LocalReference) brittleRefs[i]).getLocalReferenceValue());
        }

        if(MDSLogger.willLog(MDSLogLevel.WARNING))
            MDSLogger.log(MDSLogLevel.WARNING,"oracle.mds.resource.MDSErrors",
                      MDSExceptionKey.BRITTLE_LOCALREF,
                      new Object[] {logMsg.toString()});

        if (mAllowBrittleXpath == false && mNoExceptionForBrittleXpath == false)
        {
            throw new BrittleLocalReferenceException(logMsg.toString());
        }
    }

    /**
     * Choose best referencing node for the ChangeEvent that can reduce the 
     * dependency between each other.
     * @param event
     */
    private void chooseReferencingNodeForChangeEvent(SiblingNodesReferencingEvent event)
    {
        //Choose parent relationship if no siblings are available
        if (event.getParentReferenceBrittleness() == true ||
            (event.getNextSiblingNode() != null && event.getPreviousSiblingNode() != null))
        {
            //The sibling relationship determination logic follows after this block.
        }
        else
        {
            //at least one sibling is not available and the parent reference is not brittle
            event.setChosenRelationship("parent");
            
            if (event.getNextSiblingNode() == null)
            {
                event.setChildPosition("last");
            }
            else
            {
                event.setChildPosition("first");
            }
            
            event.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP);
            return;
        }

        if (event.getPreviousSiblingNode() != null)            
        {
            final Object previousSiblingReferenceAndBrittleness[] =
                event.getModelDocument().getReferenceAndBrittleness(event.getPreviousSiblingNode());
            
            event.setPreviousSiblingReference((LocalReference) previousSiblingReferenceAndBrittleness[0]);
            event.setPreviousSiblingReferenceBrittleness(((Boolean) previousSiblingReferenceAndBrittleness[1]).booleanValue());

            if (!event.getPreviousSiblingReferenceBrittleness() &&
                    !getTipLayerInsertedNodesMap().containsKey(event.getPreviousSiblingNode()))
            {
                event.setChosenRelationship("after");
                event.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP);
                //select the 'after' relationship
                return;
            }
        }

        if (event.getNextSiblingNode() != null)
        {
            final Object nextSiblingReferenceAndBrittleness[] =
                event.getModelDocument().getReferenceAndBrittleness(event.getNextSiblingNode());
            
            event.setNextSiblingReference((LocalReference) nextSiblingReferenceAndBrittleness[0]);
            event.setNextSiblingReferenceBrittleness(((Boolean) nextSiblingReferenceAndBrittleness[1]).booleanValue());

            if (!event.getNextSiblingReferenceBrittleness() &&
                    !getTipLayerInsertedNodesMap().containsKey(event.getNextSiblingNode()))
            {
                event.setChosenRelationship("before");
                event.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP);
                //select the 'before' relationship;
                return;
            }
        }

        //Quick return
        //Following rule of choosing 'after' relationship always.
        if (event.getPreviousSiblingNode() != null && !event.getPreviousSiblingReferenceBrittleness() &&
                getTipLayerInsertedNodesMap().containsKey(event.getPreviousSiblingNode()))
        {
            final InsertEvent prevInsert = getTipLayerInsertedNodesMap().get(event.getPreviousSiblingNode());
            
            if ((prevInsert.getChosenRelationship() == "after") ||
                (prevInsert.getChosenRelationship() == "parent"))
            {
                event.setChosenRelationship("after");
                event.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.TIP);
                //select 'after' relationship;
                return;
            }
        }

        //Quick return
        //Following rule of choosing 'before' relationship always.
        if (event.getNextSiblingNode() != null && !event.getNextSiblingReferenceBrittleness() &&
                getTipLayerInsertedNodesMap().containsKey(event.getNextSiblingNode()))
        {
            final InsertEvent nextInsert = getTipLayerInsertedNodesMap().get(event.getNextSiblingNode());

            if ((nextInsert.getChosenRelationship() == "before") ||
                (nextInsert.getChosenRelationship() == "parent"))
            {
                event.setChosenRelationship("before");
                event.setReferencedNodeType(SiblingNodesReferencingEvent.ReferencedNodeType.TIP);
                //select the 'before' relationship;
                return;
            }
        }

        if (event.getPreviousSiblingNode() != null && !event.getPreviousSiblingReferenceBrittleness())
        {
            event.setChosenRelationship("after");
            return;
        }

        if (event.getNextSiblingNode() != null && !event.getNextSiblingReferenceBrittleness())
        {
            event.setChosenRelationship("before");
            return;
        }
        
        if (event.getNextSiblingNode() != null && event.getPreviousSiblingNode() != null)
        {
          // prefer after
          event.setChosenRelationship("after");
          return;
        }

        event.setChosenRelationship("parent");
        
        //Placed this field to write the precise location of the element(child of parent) to place appropriately.
        if (event.getNextSiblingNode() == null)
        {
            event.setChildPosition("last");
        }
        else
        {
            event.setChildPosition("first");
        }
    }

    /**
     * Registers the event with the tip-layer event it references and sets up
     * an alternate reference priority list for it when needed.
     * @param event
     */
    private void populateRelationshipDetails(SiblingNodesReferencingEvent event)
    {
        boolean previousSibling = false;
        
        if (event.getChosenRelationship().equals("after"))
        {
            previousSibling = true;
        }
        else if (!event.getChosenRelationship().equals("before"))
        {
            /* If the reference is neither 'after' nor 'before',
             * then return since we do not need to populate any further
             * details.
             */
            return;
        }
        
        //write relationship with previous siblings or next sibling
        if (previousSibling == true)
        {
        	//Each node must know the nodes it is referencing as it's previous sibling.
        	final SiblingNodesReferencingEvent prevEvent = getTipLayerInsertedNodesMap().get(event.getPreviousSiblingNode());
        	if (prevEvent != null)
        	{
        		prevEvent.appendImmediateReferencingEvent(event);
        	}
        }
        else
        {
        	final SiblingNodesReferencingEvent nextEvent = getTipLayerInsertedNodesMap().get(event.getNextSiblingNode());
        	if (nextEvent != null)
        	{
        		nextEvent.appendImmediateReferencingEvent(event);
        	}
        }

        //Calculate valid modeled reference list from ChangeEvents
        //records snapshot of change-events list with full probability of reaching non-tip layer.
        final Vector<ImmutableModelNode> vecReferenceListFromChangeEvents = new Vector<>();
        SiblingNodesReferencingEvent curEvent = event;
        boolean listPopulated = false;
        
        while ((curEvent != null) && (curEvent.getReferencedNodeType().equals(SiblingNodesReferencingEvent.ReferencedNodeType.TIP)))
        {
            ImmutableModelNode sibNode = null;

            if (previousSibling)
            {
                sibNode = curEvent.getPreviousSiblingNode();
            }
            else
            {
                sibNode = curEvent.getNextSiblingNode();
            }

            vecReferenceListFromChangeEvents.add(sibNode);

            if (!getAPLManager().maintainsAlternateReferencePriorityList(curEvent))
            {
                curEvent = getTipLayerInsertedNodesMap().get(sibNode);
            }
            else
            {
                final List<AlternateNodeReferenceDetails> alternatePriorityList =
                    getAPLManager().getAlternateReferencePriorityList(curEvent);
                
                for (int i = 0; i < alternatePriorityList.size(); i++)
                {
                    final AlternateNodeReferenceDetails altNodeRefDetails = alternatePriorityList.get(i);
                    vecReferenceListFromChangeEvents.add(altNodeRefDetails.getReferencedNode());
                }
                listPopulated = true;
                break;
            }
        }
        
        boolean maintainAlternatePriorityList = false;
        if (!listPopulated && (curEvent != null) && 
            (curEvent.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP))
        {
            ImmutableModelNode sibNode = null;
            
            if (curEvent.getChosenRelationship().equals("after"))
            {
                sibNode = curEvent.getPreviousSiblingNode();                
            }
            else if (curEvent.getChosenRelationship().equals("before"))
            {
                sibNode = curEvent.getNextSiblingNode();                
            }
            else
            {
                //references parent node
                sibNode = curEvent.getParentNode();
            }
            vecReferenceListFromChangeEvents.add(sibNode);
        }
        else if (!listPopulated)
        {
            //=>[(curEvent == null) OR (curEvent.getReferencedNodeType() == NOT_SET)]
            //this is dependent event, since relation-chosen might get set or not based on Multiple incoming events.
            //maintain APL score-board for next events coming in.
            maintainAlternatePriorityList = true;
        }
        
        //Calculate valid available references from ModelDoc
        //records all next available node (in the sibling traversal) till non-tip node is not reached.
        final Vector<ImmutableModelNode> vecReferenceListFromModelDoc = new Vector<>();
        ImmutableModelDocument pDoc = event.getModelDocument();
        ImmutableModelNode srcNode = (ImmutableModelNode)event.getSource();

        Traversal srcNodeSibTra = null;
        if (previousSibling)
        {
            srcNodeSibTra = pDoc.getTraversal(null, srcNode, TraversalType.SIBLING_REVERSE_TRAVERSAL);
        }
        else
        {
            srcNodeSibTra = pDoc.getTraversal(null, srcNode, TraversalType.SIBLING_TRAVERSAL);
        }

        boolean locatedSrcNode = false;
        boolean encounteredNonTipLayerNode = false;
        
        while((previousSibling && srcNodeSibTra.hasPrevious()) ||
           (!previousSibling && srcNodeSibTra.hasNext()) )
        {
            ImmutableModelNode currNode = null;
            if (previousSibling)
            {
                currNode = srcNodeSibTra.getPreviousNode();
            }
            else
            {
                currNode = srcNodeSibTra.getNextNode();
            }

            //ignore whitespace condition
            if ((currNode.getNodeType() != Node.ELEMENT_NODE) && (srcNode.getNodeType() == Node.ELEMENT_NODE))
            {
                final String text = currNode.getData();
                if(StringUtil.isEmptyOrNull(text))
                {
                    continue;
                }
            }
            
            if (locatedSrcNode)
            {
                if (!getTipLayerInsertedNodesMap().containsKey(currNode))
                {
                    vecReferenceListFromModelDoc.add(currNode);
                    encounteredNonTipLayerNode = true;
                    break;
                }
                vecReferenceListFromModelDoc.add(currNode);
            }
            
            if (!locatedSrcNode && currNode.equals(srcNode))
            {
                locatedSrcNode = true;                
            }
        }

        /* If no non-tip layer node is reached while traversing the sibling
         * list, the parent node is the fallback reference.
         */
        if (locatedSrcNode && !encounteredNonTipLayerNode)
        {
            vecReferenceListFromModelDoc.add(event.getParentNode());
        }

        if (maintainAlternatePriorityList
                || !vecReferenceListFromModelDoc.equals(vecReferenceListFromChangeEvents))
        {
            //APL should maintain only nodes that it may access to reach
            //non-tip layer node. (may visit empty tip-layer nodes or
            //resolve tip-layer node to it's encompassing wrapper node)
            vecReferenceListFromModelDoc.remove(0); //removes the tip-layer node from the APL.
            getAPLManager().setAlternatePriorityList(event, vecReferenceListFromModelDoc);
        }
    }

    /**
     * Eligibility for mark-delete operation.<br>
     * Returns false if the event is not an insert operation, or if it is
     * still needed by the events that reference it.
     * @param event SiblingNodesReferencingEvent with insert operation
     * @return true on eligibility of deletion false otherwise.
     */    
    private boolean isCancellableEvent(SiblingNodesReferencingEvent event)
    {
        if (event.getType() != EventType.INSERT_EVENT)
        {
            return false;
        }

        final List<Long> immediateReferencingEventsList = event.getImmediateReferencingEventsList();
        
        if ((immediateReferencingEventsList == null) || immediateReferencingEventsList.isEmpty())
        {
            return true;
        }
        
        if (!immediateReferencingEventsList.isEmpty() && 
            (event.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.NOT_SET))
        {
            //Event has references but its own reference type is not set yet.
            return false;
        }
        
        //Set maintains keys of APLs referenced by dependentEvents.
        final Set<String> aplLookup = new HashSet<>();
        
        for (int i = 0; i < immediateReferencingEventsList.size(); i++)
        {
            final Long dependentEventID = immediateReferencingEventsList.get(i);
            final SiblingNodesReferencingEvent dependentEvent = (SiblingNodesReferencingEvent)getRepository().get(dependentEventID);

            if (dependentEvent.getReferencedNodeType() != SiblingNodesReferencingEvent.ReferencedNodeType.TIP)
            {
                return false;
            }
            
            if (getAPLManager().maintainsAlternateReferencePriorityList(dependentEvent))
            {
                final String dependentEventAPLKey = dependentEvent.getAlternateReferencePriorityListKey();
                if (aplLookup.add(dependentEventAPLKey))
                {
                    getAPLManager().invalidateAlternatePriorityListHead(dependentEventAPLKey);
                }
                
                if (getAPLManager().isBrittleNonTipLayerNodeInAPL(dependentEventAPLKey) && 
                    (getAPLManager().getAlternateReferencePriorityList(dependentEventAPLKey).size() <= 1 ))
                {
                    //The dependent event's APL would be left with a brittle non-tip layer node only;
                    //track it as sibling-referencing and keep this insert event.
                    getSiblingReferencedEventsTracker().trackSiblingNodesReferencingEvents(dependentEvent);
                    
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Returns the InsertEvent of a newly inserted node that is an ancestor of
     * the incoming event's source node.
     * @param event Incoming event.
     * @return null or InsertEvent.
     */
    private InsertEvent getEncompassingInsertEvent(ChangeEvent event)
    {
        final List<ImmutableModelNode> ancestors = event.getSourceNodeAncestors();
        
        if (ancestors.size() > 0)
        {
            final Set<ImmutableModelNode> insertedNodesSet = getTipLayerInsertedNodesMap().keySet();
            final Iterator<ImmutableModelNode> insertedNodesIterator = insertedNodesSet.iterator();
            
            while (insertedNodesIterator.hasNext())
            {
                final ImmutableModelNode insertedNewNode = insertedNodesIterator.next();
                
                if (ancestors.contains(insertedNewNode))
                {
                    return getTipLayerInsertedNodesMap().get(insertedNewNode);
                }
            }
        }
        return null;
    }
    
    /**
     * To locate the DeleteEvent equivalent of given node if one exists in 
     * ChangeList.
     * @param node
     * @return DeleteEvent or null.
     */
    private DeleteEvent getDeleteEvent(ImmutableModelNode node)
    {    	
    	if (getNonTipLayerDeletedNodesMap().containsKey(node)) 
    	{
        	return getNonTipLayerDeletedNodesMap().get(node);
    	}
    	else if (node instanceof DOMModelNode)
    	{
    		/*
    		 * The direct lookup fails when the node is an equal copy of the
             * deleted node rather than the same object, so compare the DOM
             * content of the deleted nodes instead.
             */

                    Collection<DeleteEvent> deleteEventCollection = getNonTipLayerDeletedNodesMap().values();
                    final Object[] deleteEvents = deleteEventCollection.toArray();
                    final org.w3c.dom.Node domNode = (org.w3c.dom.Node)node.getContent();

	        for (int i = deleteEvents.length - 1; i >= 0; i--)
	        {
	            DeleteEvent deleteEvent = (DeleteEvent) deleteEvents[i];
	            if ((deleteEvent != null) && (deleteEvent instanceof DeleteEvent))
	            {
	                final ImmutableModelNode deletedExistingNode = (ImmutableModelNode) deleteEvent.getSource();
	                final org.w3c.dom.Node deletedExistingDomNode = (org.w3c.dom.Node)deletedExistingNode.getContent();
	
	                if (deletedExistingDomNode.isEqualNode(domNode))
	                {
	                    return deleteEvent;
	                }

	                if (getPlaceHolderTracker().isPlaceHolder(deletedExistingNode))
	                {
	                    break; //return null.
	                }
	            }
	        }
    	}
    	return null;
    }
    
    /**
     * Marks or de-marks all the nodes that are children of the given node as
     * deleted in the change list
     *
     * @param node   The node that has been deleted
     * @param mark  boolean indicating marking or de-marking is required. 
     * If it is true then mark the node as deleted or de-mark if false.
     * @param moveOperation Upcoming addEvent operation is a move, so the
     * de-marked events are not put back into the trackers.
     */
    private void markDeleted(ImmutableModelNode node, boolean mark, boolean moveOperation)
    {
        for (int i = getChangeEventList().size() - 1; i >= 0; i--)
        {
            final ChangeEvent curEvent = getChangeEventList().get(i);
            
            if ((curEvent instanceof OpaqueEvent))
                continue;
                
            if (mark)
            {
                if (!curEvent.isMarkedDeleted())
                {
                    final List<ImmutableModelNode> ancestors = curEvent.getSourceNodeAncestors();
            
                    if (ancestors.size() > 0)
                    {
                        if (ancestors.contains(node))
                        {
                            // There is a DeleteEvent ancestor of the source node
                            curEvent.setMarkedDeletedByNode(node);

                            ImmutableModelNode curEventSourceNode = (ImmutableModelNode)curEvent.getSource();

                            if ((curEvent instanceof DeleteEvent))
                            {
                                getNonTipLayerDeletedNodesMap().remove(curEventSourceNode);
                            }
                            else if ((curEvent instanceof InsertEvent))
                            {
                                getTipLayerInsertedNodesMap().remove(curEventSourceNode);
                            }
                        }
                    }
                }
            }
            else
            {
                if (curEvent.isMarkedDeleted())
                {
                
                    final ImmutableModelNode deletedBySourceNode = curEvent.markedDeletedByNode();

            
                    if (node.equals(deletedBySourceNode))
                    {
                        //Null out the deletedByEvent variable in the curEvent
                        curEvent.setMarkedDeletedByNode(null);
                        
                        if (!moveOperation)
                        {
                            /**
                             * Put back the curEvent in the matching tracker.
                             * Only DeleteEvent and InsertEvent objects are put back.
                             */
                            ImmutableModelNode curEventSourceNode = (ImmutableModelNode)curEvent.getSource();
                            if ((curEvent instanceof DeleteEvent))
                            {
                                getNonTipLayerDeletedNodesMap().put(curEventSourceNode, (DeleteEvent)curEvent);
                            }
                            else if ((curEvent instanceof InsertEvent))
                            {
                                getTipLayerInsertedNodesMap().put(curEventSourceNode, (InsertEvent)curEvent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retake snapshot, create association directly on InsertEvent.
     *<br>
     * @return InsertEvent whose snapshot has been refreshed. null if no refresh operation
     * was performed.
     */
    private InsertEvent retakeInsertEventSnapshot()
    {
        InsertEvent retookSnapshotOnEvent = null;
        
        if (mRetakeSnapshotOnEvent != null)
        {
            mRetakeSnapshotOnEvent.retakeSnapshot();
            mRetakeSnapshotOnEvent.associateWithSnapshot();
            retookSnapshotOnEvent = mRetakeSnapshotOnEvent;

            mRetakeSnapshotOnEvent = null;
        }

        return retookSnapshotOnEvent;
    }
    
    /**
     * Tracks event and append information while the add operation is
     * gradually reaching end.
     * @param event ChangeEvent to be appended.
     */
    private void addEventToChangeList(ChangeEvent event)
    throws BrittleLocalReferenceException
    {
        if ((event instanceof SiblingNodesReferencingEvent) &&
            !(event instanceof ReplaceEvent))
        {
            final SiblingNodesReferencingEvent siblingNodeRefEvent = (SiblingNodesReferencingEvent) event;
            chooseReferencingNodeForChangeEvent(siblingNodeRefEvent);

            if (siblingNodeRefEvent.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.TIP)
            {
                populateRelationshipDetails(siblingNodeRefEvent);
            }

            if (mTracing)
            {
                MDSTracer.CUST_UPDATE.trace("\nMore details(InsertEvent(s)/MoveEvent(s))\n" +
                      event.toString());
            }
        }

        reportBrittleLocalReferences(event);
        if (event.getType().equals(EventType.INSERT_EVENT))
        {
            final InsertEvent insertEvent = (InsertEvent)event;
            insertEvent.associateWithSnapshot();
            getTipLayerInsertedNodesMap().put((ImmutableModelNode) insertEvent.getSource(), insertEvent);

            final String chosenRelationship = insertEvent.getChosenRelationship();
            
            if ((chosenRelationship == "after") ||
                (chosenRelationship == "before"))
            {
                getSiblingReferencedEventsTracker().trackSiblingNodesReferencingEvents((InsertEvent) event);
                
                if (!getTipLayerInsertedNodesMap().containsKey(insertEvent.getChosenRelatedNode()) &&
                    !insertEvent.isSemiOpaqueEvent())
                {
                    insertEvent.setAllowParentFallback(true);
                }
            }
        }
        else if (event.getType().equals(EventType.MOVE_EVENT))
        {
            getSiblingReferencedEventsTracker().trackSiblingNodesReferencingEvents((MoveEvent) event);
        }

        getChangeEventList().add(event);
    }
    
    private void releaseRegisteredDependency(SiblingNodesReferencingEvent event)
    {
        //Release the siblingReferencedEvents associations in the changeList.
        if (event.getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.TIP &&
                    event.getChosenRelationship() != "parent")
        {
            final ImmutableModelNode chosenRelatedNode = event.getChosenRelatedNode();
            InsertEvent prevInsertEvent = null;
            if (getTipLayerInsertedNodesMap().containsKey(chosenRelatedNode))
            {
                prevInsertEvent = getTipLayerInsertedNodesMap().get(chosenRelatedNode);
                prevInsertEvent.removeImmediateReferencingEvent(event);
            }
        }
    }

    /**
     * Handles basic verification and setting of allow parent fall back for 
     * dependent event.
     * @param event SiblingNodesReferencingEvent event(InsertEvent types) to be handled.
     */
    private void markSetAllowParentFallback(SiblingNodesReferencingEvent event)
    {
        if ((event.getType() == EventType.INSERT_EVENT)
                && (event.getChosenRelationship() != "parent"))
        {
            final InsertEvent insertEvent = (InsertEvent) event;

            if (!insertEvent.isSemiOpaqueEvent())
            {
                insertEvent.setAllowParentFallback(true);
            }
        }
    }
    
    private ChangeEventRepository mChangeEventRepository;

    private ChangeEventList mChangeEventList;

    private TipLayerInsertedNodesMap mTipLayerInsertedNodesMap;

    private NonTipLayerDeletedNodesMap mNonTipLayerDeletedNodesMap;

    private PlaceHolderTracker mPlaceHolderTracker;

    private SiblingReferencedEventsTracker mSiblingRefEventsTracker;

    private MoveEventTracker mMoveEventTracker;

    private SimpleBasedTextNodeEventsTracker mSimpleBasedEventsTracker;

    private APLManager mAPLManager;

    private Map<Long, ChangeEvent> getRepository() {
        return mChangeEventRepository.getRepository();
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return The Map object that has the insertedNodes as keys and the corresponding
     *         InsertEvent objects as values.
     */
    private TipLayerInsertedNodesMap getTipLayerInsertedNodesMap()
    {
        return mTipLayerInsertedNodesMap;
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return the non-tip layer deleted nodes map object.
     */
    private NonTipLayerDeletedNodesMap getNonTipLayerDeletedNodesMap()
    {
        return mNonTipLayerDeletedNodesMap;
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return the PlaceHolderTracker object.
     */
    private PlaceHolderTracker getPlaceHolderTracker()
    {
        return mPlaceHolderTracker;
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return the MoveEventTracker object.
     */
    private MoveEventTracker getMoveEventTracker()
    {
        return mMoveEventTracker;
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return the SiblingReferencedEventsTracker object.
     */
    private SiblingReferencedEventsTracker getSiblingReferencedEventsTracker()
    {
        return mSiblingRefEventsTracker;
    }

    /**
     * encapsulates the fetching business-method to avoid replication of logic.
     *
     * @return the SimpleBasedTextNodeEventsTracker object.
     */
    private SimpleBasedTextNodeEventsTracker getSimpleBasedTextNodeEventsTracker()
    {
        return mSimpleBasedEventsTracker;
    }

    /**
     * @return the APL Manager Object
     */
    private APLManager getAPLManager()
    {
        return mAPLManager;
    }

    //Set field to lazy control snapshot retake operation to relevant Insert events.
    private InsertEvent mRetakeSnapshotOnEvent;

    //Define fields required to gate incoming brittle Xpaths - if set reject else accept.
    private boolean mAllowBrittleXpath;
    private boolean mNoExceptionForBrittleXpath; //wants to handle brittle xpath manually.
    //holds the tracing status.
    private boolean mTracing;
}
