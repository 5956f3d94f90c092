package oracle.mds.internal.query;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.query.Condition;

/**
 * Makes the queries of each listing. A query made with a session also finds
 * the session's unsaved changes; one made with an instance reads the stores
 * alone. The condition is built from the public constructors of the
 * condition classes of this package, joined with
 * {@link Condition#and}/{@link Condition#or}.
 */
public final class QueryFactory
{
  private QueryFactory()
  {
  }

  /**
   * @param session the session
   * @param condition the condition
   * @return a query listing the matching documents
   */
  public static DocumentQueryImpl createDocumentQuery(MDSSession session, Condition condition)
  {
    return new DocumentQueryImpl(session, condition);
  }

  /**
   * @param instance the instance
   * @param condition the condition
   * @return a query listing the matching documents
   */
  public static DocumentQueryImpl createDocumentQuery(MDSInstance instance, Condition condition)
  {
    return new DocumentQueryImpl(instance, condition);
  }

  /**
   * @param session the session
   * @param condition the condition
   * @return a query listing the matching documents and the packages reached
   */
  public static PackageQueryImpl createPackageQuery(MDSSession session, Condition condition)
  {
    return new PackageQueryImpl(session, condition);
  }

  /**
   * @param instance the instance
   * @param condition the condition
   * @return a query listing the matching documents and the packages reached
   */
  public static PackageQueryImpl createPackageQuery(MDSInstance instance, Condition condition)
  {
    return new PackageQueryImpl(instance, condition);
  }

  /**
   * @param session the session
   * @param condition the condition
   * @return a query listing the matching elements
   */
  public static ElementQueryImpl createElementQuery(MDSSession session, Condition condition)
  {
    return new ElementQueryImpl(session, condition);
  }

  /**
   * @param instance the instance
   * @param condition the condition
   * @return a query listing the matching elements
   */
  public static ElementQueryImpl createElementQuery(MDSInstance instance, Condition condition)
  {
    return new ElementQueryImpl(instance, condition);
  }

  /**
   * @param session the session
   * @param condition a reference condition, possibly joined with others
   * @return a query listing the elements on the other side of the references
   */
  public static DependencyQueryImpl createDependencyQuery(MDSSession session,
                                                          Condition condition)
  {
    return new DependencyQueryImpl(session, condition);
  }

  /**
   * @param instance the instance
   * @param condition a reference condition, possibly joined with others
   * @return a query listing the elements on the other side of the references
   */
  public static DependencyQueryImpl createDependencyQuery(MDSInstance instance,
                                                          Condition condition)
  {
    return new DependencyQueryImpl(instance, condition);
  }

  /**
   * @param session the session
   * @param condition the condition
   * @return a query listing the names of the matching documents
   */
  public static NameQueryImpl createNameQuery(MDSSession session, Condition condition)
  {
    return new NameQueryImpl(session, condition);
  }

  /**
   * @param instance the instance
   * @param condition the condition
   * @return a query listing the names of the matching documents
   */
  public static NameQueryImpl createNameQuery(MDSInstance instance, Condition condition)
  {
    return new NameQueryImpl(instance, condition);
  }
}
