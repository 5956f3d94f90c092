package oracle.mds.internal.update.apl;

import java.util.List;
import java.util.Vector;

import oracle.mds.internal.model.ImmutableModelNode;

/**
 * Wrapper class. Maintains an Alternate Node Reference priority list and a
 * reference count.
 */
public class APLHolder
{
  /**
   * Constructor.
   * 
   * @param alternatePriorityList Alternate priority list that determines the node's movement.
   * @param aplDirection The movement of the node.
   */
  APLHolder(List<AlternateNodeReferenceDetails> alternatePriorityList,APLDirection aplDirection)
  {
    // The list is stored as given, not copied, so APLManager's clear() and add() on the returned
    // list change this holder's APL directly.
    mAlternatePriorityList  = alternatePriorityList;
    mAPLDirection           = aplDirection;
  }

  /**
   * Returns the reference count for the APL.
   * 
   * @return Reference count.
   */
  int getReferenceCount()
  {
    // Starts at 0. APLManager.put locks once on creation, so a newly stored APL has a count of 1.
    return mReferenceCount;
  }

  APLDirection getAPLDirection()
  {
    return mAPLDirection;
  }
  /**
   * Returns the Alternate node priority list.
   * 
   * @return Alternate node priority list.
   */
  List<AlternateNodeReferenceDetails> getAlternatePriorityList()
  {
    return mAlternatePriorityList;
  }
  
  /**
   * Returns a list of nodes to be referenced for resolving dependent insert events. Nodes in the list are
   * in the order of the APL.
   *
   * @return List of nodes to be referenced by the dependent event. Never return null.
   */
  Vector<ImmutableModelNode> getAlternatePriorityNodes()
  {
    // Builds a new Vector each call, so changing the result leaves the APL alone. Order follows
    // the APL: three details give three nodes in the same order.
    int               iListSize                 = mAlternatePriorityList.size();
    Vector<ImmutableModelNode> vecAlternatePriorityNodes = new Vector<ImmutableModelNode>(iListSize);


    for (int i = 0; i < iListSize; i++)
    {
      vecAlternatePriorityNodes.add(mAlternatePriorityList.get(i).getReferencedNode());
    }
    
    return vecAlternatePriorityNodes;
  }

  /**
   * Enumeration of Alternate Priority List Direction
   */
  public static enum APLDirection
  {
    LEFT,  
    RIGHT;

  }

  void incrementReferenceCount()
  {
    ++mReferenceCount;
  }

  void decrementReferenceCount()
  {
    // No lower bound here. APLManager.releaseAlternateReferencePriorityList only decrements while
    // the count is above zero.
    --mReferenceCount;
  }

  /**
   * Returns human readable string with APL details. For debug purpose.
   * 
   * @return Details of Alternate Priority List.
   */
  @Override
  public String toString()
  {
    StringBuffer  logInfo        = new StringBuffer(300);
    // Any direction other than RIGHT prints as Left, including null.
    String  aplDirection  = "Left";
             if( getAPLDirection()  ==  APLHolder.APLDirection.RIGHT)
             {
               aplDirection  = "Right";
             }

    logInfo.append("APL List :")
           .append("\n")
           .append("------------------------------")
           .append("\n")
           .append("    Referenced Count   = ")
           .append(getReferenceCount())
           .append("\n")
           .append("    APL Direction   = ")
           .append(aplDirection)
           .append("\n");

             if (mAlternatePriorityList != null)
             {
               for (int i = 0; i < mAlternatePriorityList.size(); i++)
               {
          logInfo.append("#")
             .append(i + 1)
             .append("\n")
             .append(mAlternatePriorityList.get(i).toString())
             .append("\n");
               }
             }

    logInfo.append("------------------------------")
           .append("\n");
    logInfo.trimToSize();

    return logInfo.toString();
  }

  // Number of insert events that can reference the same Node
  private int                 mReferenceCount  = 0;
  private List<AlternateNodeReferenceDetails> mAlternatePriorityList;
  /**
   * The constructor always overwrites this default, even with null.
   */
  private APLDirection        mAPLDirection    = APLDirection.LEFT;
}
