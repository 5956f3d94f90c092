package oracle.mds.internal.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.mds.persistence.MetadataStore;
import oracle.mds.query.Condition;

/**
 * A node of a condition tree: two conditions joined by "AND" or "OR" (this
 * class), or a single condition (a subclass). A query records on each node
 * the stores that the node can reach.
 */
public class ConditionImpl implements Condition
{
  /**
   * Makes a single condition (for subclasses).
   */
  protected ConditionImpl()
  {
    this(null, null, null);
  }

  /**
   * Joins two conditions.
   * @param logical "AND" or "OR"
   * @param first the first condition
   * @param second the second condition
   */
  ConditionImpl(String logical, ConditionImpl first, ConditionImpl second)
  {
    mLogical = logical;
    mFirst = first;
    mSecond = second;
  }

  @Override
  public ConditionType getConditionType()
  {
    return null;
  }

  @Override
  public String getLogical()
  {
    return mLogical;
  }

  @Override
  public ConditionImpl getFirstCondition()
  {
    return mFirst;
  }

  @Override
  public ConditionImpl getSecondCondition()
  {
    return mSecond;
  }

  @Override
  public ConditionImpl and(Condition other)
  {
    return new ConditionImpl("AND", this, (ConditionImpl) other);
  }

  @Override
  public ConditionImpl or(Condition other)
  {
    return new ConditionImpl("OR", this, (ConditionImpl) other);
  }

  /**
   * Returns every node of the tree under this one, this one first.
   * @return the nodes
   */
  public List<ConditionImpl> getConditionQueue()
  {
    List<ConditionImpl> queue = new ArrayList<ConditionImpl>();
    addNodes(queue);
    return queue;
  }

  /**
   * Adds this node and the nodes under it.
   * @param queue the list added to
   */
  void addNodes(List<ConditionImpl> queue)
  {
    queue.add(this);
    if (mLogical != null)
    {
      mFirst.addNodes(queue);
      mSecond.addNodes(queue);
    }
  }

  /**
   * Records the stores this condition can reach.
   * @param stores the stores, or null if not known
   */
  public void setStoreSet(Set<MetadataStore> stores)
  {
    mStoreSet = stores;
  }

  /**
   * @return the stores this condition can reach, or null if not known
   */
  public Set<MetadataStore> getStoreSet()
  {
    return mStoreSet;
  }

  /**
   * Calls the visitor's method for this node's kind.
   * @param visitor the visitor
   */
  public void accept(ConditionVisitor visitor)
  {
    if ("AND".equals(mLogical))
    {
      visitor.visitAnd(this);
    }
    else
    {
      visitor.visitOr(this);
    }
  }

  @Override
  public String toString()
  {
    return "(" + mFirst + " " + mLogical + " " + mSecond + ")";
  }

  private final String mLogical;
  private final ConditionImpl mFirst;
  private final ConditionImpl mSecond;
  private Set<MetadataStore> mStoreSet;
}
