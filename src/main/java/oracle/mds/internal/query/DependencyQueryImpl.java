package oracle.mds.internal.query;

import java.util.Iterator;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementResult;

/**
 * Lists the elements on either side of references: a reference-to
 * condition gives the referencing elements, a reference-from condition the
 * referenced ones, each with the role of the reference.
 */
public class DependencyQueryImpl extends ElementQueryImpl
{
  DependencyQueryImpl(MDSInstance mdsInstance, Condition condition)
  {
    super(mdsInstance, condition);
  }

  DependencyQueryImpl(MDSSession mdsSession, Condition condition)
  {
    super(mdsSession, condition);
  }

  /**
   * Runs the listing.
   * @return the matching elements
   */
  @Override
  public Iterator<ElementResult> execute()
  {
    return listDependencies();
  }
}
