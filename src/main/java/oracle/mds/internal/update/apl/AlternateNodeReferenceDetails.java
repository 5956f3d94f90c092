package oracle.mds.internal.update.apl;

import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.event.SiblingNodesReferencingEvent;
import oracle.mds.naming.LocalReference;

/**
 * Holder class. Maintains an Alternate Node Reference and additional information needed
 * to process tip-layer node or non-tip-layer node conditions.
 */
public class AlternateNodeReferenceDetails
{
  /**
   * Constructor for a referenced node at the tip layer.
   * 
   * @param   referencedNode   Node that is to be used during automatic conflict resolution.
   * @param   encompassingEvent   Insert event that encompasses the referenced node.
   */
  public  AlternateNodeReferenceDetails( ImmutableModelNode             referencedNode,
                                         SiblingNodesReferencingEvent   encompassingEvent)
  {
    // A TIP entry keeps only the node and the event ID. The reference and relationship stay null
    // and the brittleness stays false.
    mReferencedNode        = referencedNode;
    // Track the encompassing event's ID as the mechanism of retrieving it for tip-node referencing APL
    mEncompassingEventID  = new Long(encompassingEvent.getIdentifier());
    // This type decides what the getters return. For TIP, the reference, relationship and child
    // position all come back null, and brittleness comes back false.
    mReferencedNodeType    = SiblingNodesReferencingEvent.ReferencedNodeType.TIP;
  }

  /**
   * Constructor for a non-tip-layer node within the commit tree.
   *
   * @param   referencedNode      Node that is to be used during automatic conflict resolution.
   * @param   referencedNodeRef   Reference to the non-tip-layer node that is to be used during
   *                              automatic conflict resolution.
   * @param   chosenRelationship  Indicates whether inserted node is placed "before"/"after" the
   *                              chosen related node or becomes a child of the "parent" of the
   *                              chosen related node.
   */
  public  AlternateNodeReferenceDetails( ImmutableModelNode   referencedNode,
                                         LocalReference       referencedNodeRef,
                                         String               chosenRelationship)
  {
    // Brittleness defaults to false.
    this(referencedNode, referencedNodeRef, chosenRelationship, false);
  }

  /**
   * Constructor with brittle node flag for a non-tip-layer node within the commit tree.
   *
   * @param   referencedNode           Node that is to be used during automatic conflict resolution.
   * @param   referencedNodeRef        Reference to the non-tip-layer node that is to be used during
   *                                                   automatic conflict resolution.
   * @param   chosenRelationship       Indicates whether inserted node is placed "before"/"after" the
   *                                                   chosen related node or becomes a child of the "parent" of the
   *                                                   chosen related node.
   *  @param brittleNonTipLayerNode  Indicates whether the non tip layer node is brittle or not.
   */
  public  AlternateNodeReferenceDetails( ImmutableModelNode   referencedNode,
                                         LocalReference       referencedNodeRef,
                                         String               chosenRelationship,
                                         boolean              brittleNonTipLayerNode)
  {
    // Child position is not set here, so it keeps the field default "last".
    mReferencedNode          = referencedNode;
    mReferencedNodeReference  = referencedNodeRef;
    mChosenRelationship       = chosenRelationship;
    mBrittleNonTipLayerNode   = brittleNonTipLayerNode;
    mReferencedNodeType        = SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP;
  }

  /**
   * Constructor for a non-tip-layer node within the commit tree and also tells if the tip layer
   * conflict occurred because the last node in the tip layer is the parent(or sibling) of the current 
   * referenced node.
   *
   * @param   referencedNode      Node that is to be used during automatic conflict resolution.
   * @param   referencedNodeRef   Reference to the non-tip-layer node that is to be used during
   *                              automatic conflict resolution.
   * @param   chosenRelationship  Indicates whether inserted node is placed "before"/"after" the
   *                              chosen related node or becomes a child of the "parent" of the
   *                              chosen related node.
   * @param   childPosition       If 'chosenRelationship' is "parent" then this field indicates the
   *                              position of the child. Valid values are "first" or "last" and only define
   *                              the position among element siblings.
   */
  public  AlternateNodeReferenceDetails( ImmutableModelNode     referencedNode,
                                         LocalReference         referencedNodeRef,
                                         String                 chosenRelationship,
                                         String                 childPosition)
  {
    // Brittleness defaults to false. Child position is passed through and replaces the "last"
    // default, even when it is null.
    this(referencedNode, referencedNodeRef, chosenRelationship, childPosition, false);
  }

  /**
   * Constructor with brittle node flag for a non-tip-layer node within the commit tree and also tells if 
   * the tip layer conflict occurred because the last node in the tip layer is the parent(or sibling) of the 
   * current referenced node.
   *
   * @param   referencedNode      Node that is to be used during automatic conflict resolution.
   * @param   referencedNodeRef        Reference to the non-tip-layer node that is to be used during
   *                                                 automatic conflict resolution.
   * @param   chosenRelationship    Indicates whether inserted node is placed "before"/"after" the
   *                                                 chosen related node or becomes a child of the "parent" of the
   *                                                 chosen related node.
   * @param   childPosition         If "parent" is chosen then this field indicates the
   *                                                 position of the child. Valid values are "first" or "last" and only define
   *                                                 the position among element siblings.
   *  @param brittleNonTipLayerNode        Indicates whether the non tip layer node is brittle or not.
   */
  public  AlternateNodeReferenceDetails( ImmutableModelNode     referencedNode,
                                         LocalReference         referencedNodeRef,
                                         String                 chosenRelationship,
                                         String                 childPosition,
                                         boolean                brittleNonTipLayerNode)
  {
    mReferencedNode          = referencedNode;
    mReferencedNodeReference  = referencedNodeRef;
    mChosenRelationship        = chosenRelationship;
    // Overwrites the "last" default with whatever is passed, including null.
    mChildPosition             = childPosition;
    mBrittleNonTipLayerNode   = brittleNonTipLayerNode;
    mReferencedNodeType        = SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP;
  }

  /**
   * Returns a model document Node associated to the reference.
   * 
   * @return  A model document Node associated to the current Label or Content node event.
   */
  public ImmutableModelNode getReferencedNode()
  {
    return mReferencedNode;
  }
  
  /**
   * Returns a reference to a Model document Node that serves as a reference to the current node for which 
   * the insert event is being processed.
   * 
   * @return  A local reference corresponding to the alternate referencing node or null if this is a tip layer
   *          reference.
   */
  public LocalReference getReferencedNodeReference()
  {
    // A TIP entry always reports null, whatever the field holds.
    if( mReferencedNodeType == SiblingNodesReferencingEvent.ReferencedNodeType.TIP)
    {
      return null;
    }
    return mReferencedNodeReference;
  }

  public Long getEncompassingEventID()
  {
    // Only TIP entries expose the ID. NON_TIP entries return null.
    if( mReferencedNodeType == SiblingNodesReferencingEvent.ReferencedNodeType.TIP)
    {
      return mEncompassingEventID;
    }
    return null;
  }

  public SiblingNodesReferencingEvent.ReferencedNodeType   getReferencedNodeType()
  {
    return mReferencedNodeType;
  }

  public String getChosenRelationship()
  {
    // TIP entries return null, so a null result also means the entry is not NON_TIP.
    if( mReferencedNodeType == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP)
    {
      return mChosenRelationship;
    }
    return null;
  }

  public String getChildPosition()
  {
    if( mReferencedNodeType == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP)
    {
      return mChildPosition;
    }
    return null;
  }

  public boolean isNonTipLayerNodeBrittle()
  {
    // TIP entries always report false, which isBrittleNonTipLayerNodeInAPL relies on for the last
    // APL entry.
    if( mReferencedNodeType == SiblingNodesReferencingEvent.ReferencedNodeType.NON_TIP)
    {
      return mBrittleNonTipLayerNode;
    }
    return false;
  }

  /**
   * Returns human readable string with the reference details. For debug purpose.
   * 
   * @return Details of the alternate node reference.
   */
  @Override
  public String toString()
  {
    StringBuffer  logInfo = new StringBuffer(300);
    // Every constructor sets TIP or NON_TIP, so this branch covers only the field default.
    if( getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.NOT_SET)
    {
      logInfo.append("    Referenced node type - NOT SET.")
             .append("\n");
    }
    else
    {
    if( getReferencedNodeType() == SiblingNodesReferencingEvent.ReferencedNodeType.TIP)
    {
      logInfo.append("    Encompassing event ID# = ")
             .append(getEncompassingEventID())
             .append("\n")
             .append("    Referenced node type - TIP.")
             .append("\n");
    }
    else
    {
      logInfo.append("    Referenced Node   = ")
             .append(getReferencedNodeReference())
             .append("\n")
             .append("    Chosen relationship   = ")
             .append(getChosenRelationship())
             .append("\n")
             .append("    Referenced node type - NON TIP.")
             .append("\n");
    
           if( isNonTipLayerNodeBrittle())
           {
             logInfo.append("    Non-tip layer node is BRITTLE.")
             .append("\n");
           }

      // Child position is printed only for "parent" relationships.
      if( getChosenRelationship().equals("parent"))
      {
        String	pos	= "First";
        // Any value other than "last" prints as First.
        if( mChildPosition.equals("last"))
        {
          pos = "Last";
        }
        logInfo.append("    Child position = ")
               .append(pos)
               .append("\n");
      }
    }
    }

    logInfo.trimToSize();

    return logInfo.toString();
  }

  // Whether the referenced node is a tip layer node, a non-tip layer node or not set.
  private SiblingNodesReferencingEvent.ReferencedNodeType   mReferencedNodeType  = SiblingNodesReferencingEvent.ReferencedNodeType.NOT_SET;

  // Holds a reference to the actual referencing node
  private ImmutableModelNode    mReferencedNode;
    
  // Holds the ID of the insert event that encompasses the mReferencedNode node.
  private Long              mEncompassingEventID;
   
  // Stores the chosen relationship which determines whether the chosenRelated node occurs as a sibling or
  // becomes the parent.
  private String            mChosenRelationship;

  // If the conflict is with the parent node then this flag determines whether the node is inserted "first" 
  // or "last"
  private String            mChildPosition        = "last";

  // Reference to the non-tip-layer node, defining the relationship of the referenced node relative to the
  // referencing insert event.
  private LocalReference    mReferencedNodeReference;
    
  // Determines if the non-tip-layer node is brittle.This property is applicable when non-tip layer node
  // is taken in the APL.
  private boolean           mBrittleNonTipLayerNode;
}
