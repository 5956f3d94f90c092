package oracle.mds.internal.query;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.mds.change.ChangeType;
import oracle.mds.change.MOChange;
import oracle.mds.change.MOPartChange;
import oracle.mds.core.IsolationLevel;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.Predicate;
import oracle.mds.core.SessionOptions;
import oracle.mds.core.StreamedObject;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.naming.DefaultNamespace;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.sandbox.SandboxVersionContext;
import oracle.mds.internal.util.MDSTracer;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Namespace;
import oracle.mds.naming.NamespaceRestriction;
import oracle.mds.naming.PackageName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.naming.ResourceName;
import oracle.mds.persistence.ConnectionOptions;
import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.MetadataStoreFeature;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.stores.db.DBMetadataStore;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementResult;
import oracle.mds.query.Query;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;
import oracle.mds.versioning.Label;
import oracle.mds.versioning.VersionContext;

import org.omg.CORBA.BooleanHolder;

/**
 * Abstract query class representing common behavior of a query object.
 * <p>
 * The subclasses of this abstract class QueryImpl
 * will define certain attributes based on their specific query types.
 * <p>
 * A Query object contains SPI implementation
 * and should never be returned to MDS client.
 */
public abstract class QueryImpl implements Query
{
  /**
   * Values are generated based on the static count of queries in the 
   * class and used to identify the execution sequence of queries 
   * when trace is enabled.
   */
  private static final AtomicInteger EXEC_NUMBER = new AtomicInteger();

  /**
   * Constructor
   * @param mdsInstance The MDSInstance which this Query object
   *                    uses to control session behavior.
   * @param condition Top level query condition.
   * @throws NullPointerException if mdsInstance is null.
   */
  QueryImpl (
      final MDSInstance mdsInstance,
      final Condition condition)
  {
    if (mdsInstance == null)
    {
      throw new NullPointerException();
    }
    mMDSInstance = mdsInstance;
    // The cast requires a ConditionImpl; a null condition is accepted here.
    mCondition = (ConditionImpl) condition;

    /*
     * Set the current condition to the provided one. The current condition
     * may later differ from the one above once namespace conditions are added.
     */
    mCurrentCondition = mCondition;

    // Query is only created as a writeable Query.
    mWritable = true;
  }

  /**
   * Constructor
   * @param mdsSession The MDS session for this Query.
   * @param condition Top level query condition.
   * @throws NullPointerException if mdsSession is null.
   */
  QueryImpl (
      final MDSSession mdsSession,
      final Condition condition)
  {
    // A null session fails here with a NullPointerException, before the instance check is reached.
    this(mdsSession.getMDSInstance(), condition);

    mMDSSession = mdsSession;
  }

  /**
   * Safely close any query iterators that are open on
   * the results that this Query returned.
   */
  @Override
  public void close()
  {
    // Closes every store iterator of every listing and empties mResultSets, so a second call does
    // nothing.
    for (Iterator<ResultSet> resSetIt = mResultSets.iterator();
         resSetIt.hasNext();)
    {
      ResultSet resSet = resSetIt.next();
      for (Iterator<QueryIterator> stores
             = resSet.getStoreQueries().iterator();
           stores.hasNext();)
      {
        QueryIterator qi = stores.next();
        qi.close();
      }
      resSetIt.remove(); // done with this result set
    }
  }

  /**
   * Set the array size.
   *
   * @param arraySize optimal no. of objects to be retrieved
   *                   on each fetch.
   * @throws MDSRuntimeException if the specified arraySize is zero or negative.
   */
  @Override
  public void setArraySize (final int arraySize)
  {
    if (arraySize <= 0)
    {
      throw new MDSRuntimeException(
                  MDSExceptionKey.QAPI_INVALID_ARRAYSIZE, null);
    }
    else
    {
      // Takes effect only for result sets created by later listings, since the size is handed to
      // the ResultSet when it is made.
      mArraySize = arraySize;
    }
  }

  /**
   * Get the array size.
   * @return optimal no. of objects to be retrieved on each fetch.
   */
  @Override
  public int getArraySize ()
  {
    return mArraySize;
  }

  /**
   * Set the condition.
   *
   * @param whereCondition Condition
   */
  @Override
  public void setCondition (final Condition whereCondition)
  {
    // A null condition is ignored. The new condition takes effect at the next listing, when
    // setConditionDetails copies it to the current condition; until then getCondition still
    // returns the previous current condition.
    if (whereCondition != null)
    {
      mCondition = (ConditionImpl) whereCondition;
    }
  }

  /**
   * Get the (current) condition.
   *
   * @return Condition to be tested. Current condition is
   * the condition for which the Query was originally created
   * appended (or conjoined) with the appropriate namespace condition
   * based on the current store set.
   */
  @Override
  public Condition getCondition ()
  {
    return mCurrentCondition;
  }

  /**
   * Get the Label associated with the underlying stores that
   * this Query is currently executed on.
   *
   * @return The Label
   */
  public Label getCurrentLabel()
  {
    return mCurrentLabel;
  }

  /**
   * Get the Sandbox Label associated with the current sandbox
   * in the VersionContext that the Query is currently executed on.
   *
   * @return The Label, or null if no sandbox is active
   */
  public Label getCurrentSandboxLabel()
  {
    // Returns null whenever no sandbox name was found for the current pass, whatever label is
    // stored.
    if (mCurrentSandboxName != null)
    {
      return mCurrentSandboxLabel;
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the name of the Sandbox associated with the VersionContext
   * that the Query is currently executed on.
   *
   * @return The Sandbox name
   */
  public String getCurrentSandboxName()
  {
    return mCurrentSandboxName;
  }

  /**
   * Get the MDSInstance to be used to control query extends
   */
  public MDSInstance getMDSInstance ()
  {
    return mMDSInstance;
  }

  /**
   * Returns the query's session if it has one. Otherwise each call creates a new READ_COMMITTED
   * session that this query does not keep.
   */
  public MDSSession getMDSSession()
  {
    /*
     * If there is already an MDSSession associated with this query,
     * return it.
     */
    if (mMDSSession != null)
    {
      return mMDSSession;
    }
    else
    {
      /*
       * This query does not have any MDSSession associated with it.
       * Create one and return it from here without storing it.
       */
      return mMDSInstance.createSession(
        new SessionOptions(IsolationLevel.READ_COMMITTED, null, null), null);
    }
  }

  /**
   * Get the order by items for this query.
   *
   * @return List of OrderByItem objects, which contain the QueryItem
   *         and if the item should be ordered ascending (True) or
   *         descending (False).
   */
  public List<OrderByItem> getOrderByItems()
  {
    return mOrderByAttributes;
  }

  /**
   * Get the PContext object for this query. If the PContext was not
   * set by the query creator using {@link #setPContext}, one is taken
   * from the session or created when the query is executed.
   * @return The PContext for this execution of the query.
   */
  public PContext getPContext()
  {
    return mPContext;
  }

  /**
   * Get the retrieved attributes for this query.
   *
   * @return List of Attribute objects to be retrieved by the query.
   */
  public List<QueryItem> getRetrievedItems()
  {
    return mRetrievedAttributes;
  }

  /**
   * Get the retrieved predicates for this query.
   *
   * @return List of ElementPredicate objects to be retrieved by the query.
   */
  public List<Predicate> getRetrievedPredicates()
  {
    return mRetrievedPredicates;
  }

  /**
   * Return if the list query will run against entire repository.
   * @return if the query will run against the entire repository.
   */
  public boolean isAllDocTypes()
  {
    return mQueryAllDocTypes;
  }

  /**
   * Return if the list query is a listDependencies listing.
   * @return if the query is a listDependencies listing.
   */
  public boolean isListDependencies()
  {
    return mIsListDependencies;
  }

  /**
   * Return if the list query is a listDocuments listing.
   * @return if the query is a listDocuments listing.
   */
  public boolean isListDocuments()
  {
    return mIsListDocuments;
  }

  /**
   * Return if the list query is a listNames listing.
   * @return if the query is a listNames listing.
   */
  public boolean isListNames()
  {
    return mIsListNames;
  }

  /**
   * Return if the list query is a listPackages listing.
   * @return if the query is a listPackages listing.
   */
  public boolean isListPackages()
  {
    return mIsListPackages;
  }

  /**
   * Return if the search is only for Sandbox Parts based on the MOTypes
   * and Namespace selected.
   * @return if the query is for sandbox result parts.
   */
  public boolean isSandboxPart()
  {
    return mIsSandboxPart;
  }

  /**
   * This is used to indicate that the query shall look up the current
   * sandbox even when all document types are queried.
   *
   * @param obeySandbox If set to <b>true</b> the current sandbox is
   *        looked up (if one exists and versioning is supported) even when
   *        all document types are queried.
   */
  public void setObeySandbox(boolean obeySandbox)
  {
    mObeySandbox = obeySandbox;
  }
  
  /**
   * Used to add a predicate to be retrieved in the query.
   *
   * @param p Predicate to be added.
   */
  void addRetrievedItem (final Predicate p)
  {
    mRetrievedPredicates.add(p);
  }

  /**
   * Used to add an attribute or element to be retrieved in the query.
   *
   * @param qi QueryItem to be added.
   */
  void addRetrievedItem (final QueryItem qi)
  {
    mRetrievedAttributes.add(qi);
  }

  /**
   * Used to remove the retrieved specifications.
   */
  void removeRetrievedItems ()
  {
    mRetrievedAttributes.clear();
    mRetrievedPredicates.clear();
  }

  /**
   * For list queries, if reporting all document types is desired.
   *
   * @param allDocTypes If true will report all document types found
   *                    otherwise only report base document types.
   */
  void queryAllDocumentTypes(final boolean allDocTypes)
  {
    mQueryAllDocTypes = allDocTypes;
  }

  /**
   * Add a QueryItem in which the resulting MOs should be ordered.
   *
   * @param qi Order by QueryItem to be added.
   * @param isAscending True if query should be ordered in ascending manner.
   */
  void addOrdering (final QueryItem qi,
                    final boolean isAscending)
  {
    mOrderByAttributes.add(new OrderByItem(qi, isAscending));
  }

  /**
   * Used to remove the ordering specifications.
   */
  void removeOrdering ()
  {
    mOrderByAttributes.clear();
  }

  /**
   * Mark this Query as a "listDependencies" based one.
   *
   * @return Iterator of ElementResult entries for the matching items.
   */
  Iterator<ElementResult> listDependencies()
  {
    mIsListDependencies = true;
    // Dependency listings use no ordering.
    newResultSet(null, true);
    /*
     * Return the ResultSet as an Iterator of just QueryResult
     * objects.
     */
    return listResults();
  }

  /**
   * Mark this Query as a "listDocuments" based one.
   *
   * @return Iterator of QueryResult (<?, ?>) entries for the
   *         matching items.
   */
  Iterator listDocuments()
  {
    mIsListDocuments = true;
    newResultSet(mOrderByAttributes, true);
    /*
     * Return the ResultSet as an Iterator of just QueryResult
     * objects.
     */
    return listResults();
  }

  /**
   * Mark this Query as a "listElements" based one, meaning that within XML
   * documents elements and attribute nodes are fully enumerated.
   *
   * @return Iterator of QueryResult entries for the matching items.
   */
  Iterator listElements()
  {
    // Element listings hold element results rather than document names, and set no listing flag.
    newResultSet(mOrderByAttributes, false);
    /*
     * Return the ResultSet as an Iterator of just QueryResult
     * objects.
     */
    return listResults();
  }

  /**
   * Mark this Query as a "listDocuments" based one, but return
   * MDSObject(s).
   *
   * @return Iterator of MDSObject(s) for of matching items
   */
  Iterator listObjects()
  {
    mIsListDocuments = true;
    newResultSet(mOrderByAttributes, true);
    /*
     * Return the ResultSet as an Iterator of only MDSObject
     * objects.
     */
    return listResults();
  }

  /**
   * Mark this Query as a "listPackageContents" based one, meaning that
   * within the matching packages all contained names should be returned.
   *
   * @return Iterator of MDSObject(s) for of matching packages
   */
  Iterator listPackageContents()
  {
    mIsListDocuments = true;
    mIsListPackages = true;

    // Collect all matching items in a single document result set.
    newResultSet(mOrderByAttributes, true);
    /*
     * Return the ResultSet as an Iterator of only MDSObject
     * objects.
     */
    return listResults();
  }

  /**
   * Set the PContext object as the one to be used for this query.
   * @param pContext the PContext for this execution of the query.
   */
  void setPContext (final PContext pContext)
  {
    mPContext = pContext;
  }

  /**
   * Finalize method.
   * @throws java.lang.Throwable
   */
  @Override
  protected void finalize () throws Throwable
  {
    try
    {
      // Closes any iterators still open when the query is collected.
      close();
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Generates a detailed description for this query.
   * @return detailed description for tracing purposes.
   */
  protected String getDetailDesc ()
  {
    return (mCondition == null ? "" : mCondition.toString());
  }

  /**
   * Generates a kind description for this query.
   * @return kind description for tracing purposes.
   */
  protected String getKindDesc ()
  {
    // "NameQueryImpl" becomes "Name"; a class name not ending in "QueryImpl" is kept unchanged.
    String name = this.getClass().getSimpleName();
    final String base = "QueryImpl";
    if (name.endsWith(base))
    {
      name = name.substring(0, name.length()-base.length());
    }

    return name;
  }

  /**
   * Set the mIsListNames to the provided value. Subclasses call
   * this method if they are based off one of the listName types.
   */
  protected void setIsListNames (final boolean is)
  {
    mIsListNames = is;
  }

  /**
   * List the results of the query as an iterator.
   *
   * @return Iterator of QueryResults representing the results of the query.
   */
  private Iterator listResults ()
  {
    // Runs only after newResultSet, so mQueryResults is the result set of this listing;
    // setSessionDetails below writes the session's pending changes into it. resetConditionState
    // must come before setConditionDetails, because the tour sets the store sets that the reset
    // clears.
    long startTime = 0;
    // The start time and the execution number are only taken when tracing is enabled; otherwise
    // mExecNumber keeps its previous value. EXEC_NUMBER hands out 0, 1, 2 and so on across all
    // queries in the JVM.
    if (MDSTracer.QUERY.willTrace())
    {
      startTime = System.currentTimeMillis();
      mExecNumber = EXEC_NUMBER.getAndIncrement();
      mQueryResults.setExecNumber(mExecNumber);
    }

    // Cleanup any existing condition fields which can be reused
    resetConditionState();

    // Make sure the ordering items are among the retrieved items.
    setSortDetails();

    // Set details about the conditions (namespaces and stores)
    setConditionDetails();

    // Set any session details (when query is session based).  If query has
    // an MDSSession associated with it, then session based info will be added
    // to the query.
    setSessionDetails();

    InternalPManager pManager = null;

    pManager =
      (InternalPManager) mMDSInstance.getPersistenceManager();

    /*
     * Used the PContext given to the query by the creator of the query
     * object. In the case where the creator did not give a PContext
     * use the one from the MDSSession (if query is session-based) or
     * create a new one and set it on this quey.
     */
    if (mPContext == null)
    {
      // A session based query uses its session's PContext. Any other query gets a new one, and
      // because it is stored in mPContext it is reused by later listings.
      if (mMDSSession != null)
      {
        mPContext = mMDSSession.getPContext();
      }
      else
      {
        mPContext = pManager.createPContext();
      }
    }

    /*
     * If we don't have a store set (when there is no condition),
     * constrain the namespaces to those for the root package "/"
     * and always add namespace conditions.
     */
    if (mStoreSet == null)
    {
      // No Name condition was visited, so the whole repository under the root package is searched.
      // The stricter flag reported through the holder is ignored because namespace conditions are
      // always added in this case.
      BooleanHolder namespacesStricter = new BooleanHolder(true);
      mNamespaceSet = pManager.getNamespacesForPackage("/", namespacesStricter);

      mStoreSet = pManager.getStoreSet(mNamespaceSet);

      mNeedNamespaceConditions = true;
    }

    // Queries without a session pass null options to getConnection.
    ConnectionOptions connOptions = null;

    /*
     * Now have the condition run on each metadata store that supports
     * querying. For a session based query the connection options of the
     * session's PContext are used.
     */
    if (mMDSSession != null)
    {
      connOptions = mMDSSession.getPContext().getConnectionOptions();
    }
    for (MetadataStore store : mStoreSet)
    {
      // Stores without the QUERYABLE feature contribute no results.
      if (store.hasFeature(MetadataStoreFeature.QUERYABLE) == false)
      {
        continue;
      }

      /* 
       * For each store, namespaceConditionStrategy tests the current
       * condition and based on its contents possibly appends the namespace
       * selection to it. It sets "mCurrentCondition" if needed, otherwise
       * "mCondition" stays the effective current condition.
       */
      MetadataStoreConnection storeConnection = null;
      QueryIterator queryIterator = null;

      try
      {
        // Reset per store so a sandbox pass on the previous store does not carry over into this
        // store's first execution.
        mIsSandboxPart = false;
        Set<Namespace> storeNamespaces = pManager.getNamespaces(store);

        // Keeps only the store's namespaces that the condition can reach. With a VersionContext an
        // empty result gives no bucket and the store is not queried; without one a single pass
        // under the null label still runs.
        storeNamespaces.retainAll(mNamespaceSet);

        /*
         * Now that we have obtained the current set of namespaces for this
         * particular store we need to first group the namespaces based on
         * the current Label for each namespace. This could result in some
         * namespaces having null labels, the mainline or another label but
         * also some might have different Labels that need to be searched
         * separately. So first construct a map that is keyed by the Label
         * and points to the set of namespaces that the query will be run
         * against.
         */
        Map<Label, Set<Namespace>> labelNamespaces =
          getLabelNamespaces(storeNamespaces);

        // One pass per label bucket. The map is a HashMap, so the order of the passes across
        // labels is not defined.
        for (Map.Entry<Label, Set<Namespace>> entry : labelNamespaces.entrySet())
        {
          // Create a Connection.
          storeConnection = store.getConnection(connOptions);

          // Setup the current Label to use for this search.
          mCurrentLabel = entry.getKey();

          // Setup the current namespaces for this search.
          mCurrentNamespaces = entry.getValue();

          /* Since we have the namespaces available and know the Label
           * this condition will rely on we can enlarge this condition
           * by adding to it the appropriate predicates based on the set
           * of namespaces available for this store.
           */
          mCurrentCondition = mCondition;
          // The current condition was just reset from the template so that namespace conditions
          // from the previous label pass are not conjoined a second time. The sandbox label is
          // cleared before the sandbox name is looked up for this pass's namespaces.
          mCurrentSandboxLabel = null;
          mCurrentSandboxName = findSandboxName();
          // executeQuery receives this query itself, so the label, the namespaces, the current
          // condition and the sandbox flag must all be in place before either executeQuery call
          // below.
          namespaceConditionStrategy(store);

          /* We have discovered we have a Sandbox in place so also execute
           * the sandbox part of the query (the same query with a different
           * Label context).
           *
           * Note here is where versioning will be needed to be present.
           */
          if ((mCurrentSandboxName != null) &&
              (store.hasFeature(MetadataStoreFeature.VERSIONING)))
          {
            // The sandbox pass runs before the mainline pass with the same condition; only the
            // flag and the label differ. Both iterators go into the one result set of this
            // listing.
            mIsSandboxPart = true;

            // The mainline label is kept here and restored after the sandbox pass, so the mainline
            // execution below sees the label of this bucket.
            Label mainlineLabel = mCurrentLabel;
            mCurrentSandboxLabel = mCurrentLabel;

            mCurrentLabel = findSandboxLabel();

            queryIterator = store.getConnection(connOptions).executeQuery(this);

            if (queryIterator != null)
            {
              mQueryResults.addStoreQuery(queryIterator);
            }

            // Now reset the fact this is a sandbox query and restore the
            // mainline label.
            mIsSandboxPart = false;
            mCurrentSandboxLabel = mCurrentLabel;
            mCurrentLabel = mainlineLabel;
          }

          queryIterator = storeConnection.executeQuery(this);

          if (queryIterator != null)
          {
            mQueryResults.addStoreQuery(queryIterator);
          }
          
          /* Reset the current sandbox label so it is null if there are no
           * further passes.
           */
          mCurrentSandboxLabel = null;
        }
      }
      catch (Exception e)
      {
        // The connection of the failing pass is closed, then close() shuts every iterator
        // collected so far in all result sets of this query before the failure is rethrown
        // wrapped.
        if (storeConnection != null)
        {
          storeConnection.close();
        }

        close();
        throw new MDSRuntimeException(e);
      }
    }

    if (MDSTracer.QUERY.willTrace())
    {
      MDSTracer.QUERY.trace("{0} query {1} {2}ms {3}",
        getKindDesc(),
        mExecNumber,
        (System.currentTimeMillis() - startTime),
        getDetailDesc());
    }
    return mQueryResults;
  }

  /**
   * Based on the current condition strategy append the namespace predicate
   * for the namespaces of the current Label to the current condition.
   */
  private void namespaceConditionStrategy(
    final MetadataStore store)
  {
    /* For "listDependencies" a superset of data is returned and the
     * results are filtered afterwards, so the condition is left unchanged.
     */
    if (mIsListDependencies)
    {
      /*
       * If the metadata store is a DBMetadataStore (directly or through
       * a delegating store), return the original condition.
       */
      if ( (store instanceof DBMetadataStore) ||
           ((store instanceof DelegatingMetadataStore) &&
             ((DelegatingMetadataStore)store).getDelegatee() instanceof DBMetadataStore) )
      {
        return;
      }
    }

    /*
     * If namespace conditions are needed, add a name condition for each
     * namespace, OR'ed together.
     */
    if (mNeedNamespaceConditions)
    {
      addNamespaceConditions(store);
    }
    // If all the namespaces require the same restriction, create a
    // namespace condition, otherwise add namespace conditions
    else
    {
      // Namespace conditions are not required, so when every namespace of this pass has the same
      // restriction, a single condition on "/" carrying that restriction is enough. Restrictions
      // are compared by reference.
      Iterator<Namespace> nsit = mCurrentNamespaces.iterator();
      if (nsit.hasNext())
      {
        NamespaceRestriction nsr = nsit.next().getNamespaceRestriction();
        while (nsit.hasNext())
        {
          Namespace nmspace = nsit.next();
          if (nmspace.getNamespaceRestriction() != nsr)
          {
            // One differing restriction is enough to fall back to one condition per namespace.
            addNamespaceConditions(store);
            return;
          }
        }
        
        // A shared null restriction leaves the condition unchanged, and so does an empty namespace
        // set, which never enters this block.
        if (nsr == null)
        {
          return;
        }
        NameConditionImpl nc =
          new NameConditionImpl("/", "%", true, nsr);

        Set<MetadataStore> storeSet = new HashSet<MetadataStore>();
        storeSet.add(store);
        nc.setStoreSet(storeSet);
        nc.setAllDocTypes(mQueryAllDocTypes);
        mCurrentCondition = nc.and(mCurrentCondition);
        // Both the added name condition and the combined condition are bound to this store only.
        mCurrentCondition.setStoreSet(storeSet);
      }
    }
  }

  /**
   * Create a new ResultSet to hold QueryResult instances identified
   * via a listing operation and add the ResultSet to mResultSets.
   *
   * @param orderByItems order by items to be used by this result set.
   *          When in doubt use null.
   * @param isDocQuery indicates if the result set holds document type names
   */
  private void newResultSet (final List<OrderByItem> orderByItems, 
                             final boolean isDocQuery)
  {
    // Every listing gets a new result set. Earlier ones stay in mResultSets, with their iterators
    // open, until close().
    mQueryResults = new ResultSet(mArraySize,
                                  orderByItems,
                                  isDocQuery);
    mResultSets.add(mQueryResults);
  }

  private void resetConditionState()
  {
    /* Iterate through the condition queue, clear the store set of each
     * condition and reset the state kept by reference conditions so the
     * condition can be executed again.
     */
    for (Iterator<ConditionImpl> condIt =
          mCondition.getConditionQueue().iterator(); condIt.hasNext();)
    {
      ConditionImpl cond = condIt.next();
      
      // The store sets are cleared so that the namespace tour recomputes them for this execution.
      cond.setStoreSet(null);
      if (cond.getConditionType() ==
          Condition.ConditionType.REFERENCE_FROM_CONDITION)
      {
        ReferenceFromConditionImpl refFrom = (ReferenceFromConditionImpl) cond;
        refFrom.setChildChanged(false);
        refFrom.setParentRefs(null);
        refFrom.setMatchingElements(null);
        refFrom.resetFileParentRefs();
      }

      if (cond.getConditionType() == Condition.ConditionType.REFERENCE_TO_CONDITION)
      {
        ReferenceToConditionImpl refTo = (ReferenceToConditionImpl) cond;
        refTo.setUntypedChildren(null);
      }
    }
  }

  /**
   * Add the namespace conditions to the current conditions.
   *
   * @param currentStore The current MetadataStore.
   */
  private void addNamespaceConditions(
    final MetadataStore currentStore)
  {
    Set<MetadataStore> storeSet = new HashSet<MetadataStore>();
    storeSet.add(currentStore);
    ConditionImpl nsConds = null;
    for (Iterator<Namespace> nsit = mCurrentNamespaces.iterator();
         nsit.hasNext();)
    {
      Namespace nmspace = nsit.next();

      NameConditionImpl nc = null;
      // The default namespace is selected by excluding every non-default path rather than by a
      // path prefix.
      if (nmspace instanceof DefaultNamespace)
      {
        // Get a list of all the non default namespace paths to add
        // to the query as exclusion paths for the default namespace
        InternalPManager pManager =
          (InternalPManager)mMDSInstance.getPersistenceManager();
        List<String> nondefPaths = pManager.getNondefaultPaths();

        // Add the exclusion paths.
        nc = new NameConditionImpl(nondefPaths,nmspace.getNamespaceRestriction());
      }
      else
      {
        String path = nmspace.getPath();
        // A trailing slash is dropped except for the root: "/AppA/" becomes "/AppA", while "/"
        // stays "/".
        if (path.endsWith("/") && path.length() > "/".length())
        {
          path = path.substring(0 , path.length() - "/".length());
        }
        nc  = new NameConditionImpl(path, "%", true,    
                                    nmspace.getNamespaceRestriction());
      }

      nc.setStoreSet(storeSet);
      nc.setAllDocTypes(mQueryAllDocTypes);

      // Set nsConds appropriately based on if multiple namespaces are
      // present. If so set them with an OR condition.
      if (nsConds == null)
      {
        nsConds = nc;
      }
      else
      {
        // Several namespaces are OR'ed left to right: with A, B and C the result is (A or B) or C,
        // and each level is bound to the current store.
        nsConds = nsConds.or(nc);
        nsConds.setStoreSet(storeSet);
      }
    }

    // Finally now and the namespace conditions with the current condition
    // and we will run this on the iteration pass for this store.
    mCurrentCondition = mCurrentCondition.and(nsConds);
    // The conjunction replaces the current condition for this pass only; listResults resets it
    // from mCondition before the next pass.
    mCurrentCondition.setStoreSet(storeSet);
  }

  private void setChanges(Iterator< ? extends MOChange> moChangeIt,
      DocumentResultsGenerator resultGen, Set<DocumentName> updatedDocNames,
      List<QueryResult> updatedResults)
  {
    // Unless all document types are queried, only base parts are searched.
    EnumSet<MOPart.MOPartType> baseTypes =
        EnumSet.of(MOPart.MOPartType.BASE,
            MOPart.MOPartType.STREAMED_OBJECT_BASE);

    while (moChangeIt.hasNext())
    {
      MOChange moChange = moChangeIt.next();

      for (Iterator<MOPartChange> moPartChangeIt = moChange.getAffectedParts(); moPartChangeIt
          .hasNext();)
      {
        MOPartChange moPartChange = moPartChangeIt.next();
        ChangeType changeType = moPartChange.getChangeType();
        MOPart moPart = moPartChange.getMOPart();

        // Every affected document is recorded, deletes included, so the result set knows which
        // documents the session changed even when nothing is searched for them.
        updatedDocNames.add(moPart.getDocumentName());

        // delete change. Done already.
        if (changeType == ChangeType.DELETE)
        {
          // Deleted parts are not searched; recording the name above is all they need.
          continue;
        }
        else
          if ((changeType == ChangeType.CREATE)
              || (changeType == ChangeType.UPDATE))
          {}
          else
          {
            // Any change type other than CREATE, UPDATE or DELETE is rejected.
            throw new MDSRuntimeException(
                MDSExceptionKey.QAPI_UNSUPPORTED_OP, null);
          }

        // Unless all document types are queried, only BASE and STREAMED_OBJECT_BASE parts are
        // searched. Matches are added to updatedResults with the GUID of the changed object.
        if (mQueryAllDocTypes || (baseTypes.contains(moPart.getPartType())))
        {
          resultGen.searchDocument(moPart, updatedResults,
              moChange.getMOReference().getGUID());
        }

      }

    }
  }

  /**
   * Computes the namespaces and stores the condition applies to.
   */
  private void setConditionDetails()
  {
    // Reset mNamespaceSet
    mNamespaceSet = null;

    // Defaults before the tour: no namespaces known, and namespace conditions required. A
    // condition that never reaches visitName, visitAnd or visitOr leaves mStoreSet null, which
    // listResults treats as a search under the root package.
    mNeedNamespaceConditions = true;

    mStoreSet = null;
    // The tour also writes store sets into the conditions it visits and sets the
    // all-document-types flag on Name conditions.
    mCondition.accept(new NamespaceTour());

    // Set mCurrentCondition
    mCurrentCondition = mCondition;
  }

  /**
   * Finds the Active Sandbox Label; currently always returns null.
   */
  private Label findSandboxLabel()
  {
    return null;
  }

  /**
   * Finds the name of the currently activated Sandbox matching the first
   * current namespace, if one is active when this Query is to be executed.
   */
  private String findSandboxName()
  {
    VersionContext verCtx = mPContext.getVersionContext();
    
    // If there is no VersionContext or we have supressed looking for Sandbox
    // then simply return it is not present.
    if (((mQueryAllDocTypes) && (mObeySandbox == false)) ||
        (verCtx == null) ||
        (verCtx instanceof SandboxVersionContext == false))
    {
      return null;
    }
    else
    {
      // Only the first namespace of the pass, in the set's iteration order, decides the sandbox.
      // The set is never empty here: with a VersionContext every label bucket holds at least one
      // namespace, and without one the method has already returned.
      Namespace ns1 = mCurrentNamespaces.iterator().next();
      ResourceName nsName = null;
      
      try
      {
        nsName = PackageName.createPackageName(ns1.getPath());
      }
      catch (ReferenceException re)
      {
        throw new MDSRuntimeException(re);
      }
      
      return ((SandboxVersionContext) verCtx).getMatchingSandboxName(
        nsName);
    }
  }

  /**
   * This internal utility groups the given namespaces by their label.
   * One entry is created per distinct label with the set of namespaces
   * for it as the value. Without a VersionContext all namespaces are put
   * under the null label.
   */
  private Map<Label, Set<Namespace>> getLabelNamespaces(Set<Namespace> namespaces)
  {
    Map<Label, Set<Namespace>> labelNames =
                      new HashMap<Label, Set<Namespace>>();

    VersionContext vctx = null;

    if (mPContext != null)
    {
      vctx = mPContext.getVersionContext();
    }
    
    /* If we don't have a VersionContext simply put them all together using
     * null as the Label just to create one spot. If we have a VersionContext
     * then simply go about determining which Labels are in use based on the
     * particular namespaces.
     */
    if (vctx == null)
    {
      // HashMap accepts the null key. The given set itself becomes the value, so even an empty
      // input produces one pass.
      labelNames.put(null, namespaces);
    }
    else
    {
      // Make one pass through all the namespaces but place them each
      // into a bucket based on the Label of the namespace.
      
      for (Namespace namespace: namespaces)
      {
        Label label = vctx.getLabel(namespace);
        Set<Namespace> newNamespaces = null;
        
        // Does it exist as an exact direct match?
        if (labelNames.containsKey(label) == true)
        {
            labelNames.get(label).add(namespace);
        }
        else
        {
            boolean found = false;
            
            /* Otherwise look for an existing label with the same name.
             */
            
            if (label != null && label.getName() != null)
            {
              String labelName = label.getName();
  
              for (Label lab2 : labelNames.keySet())
              {
                if (lab2 != null)
                {
                  if (labelName.equals(lab2.getName()))
                  {
                    found = true;
                    labelNames.get(lab2).add(namespace);
                    break;
                  }
                }
              }
            }
  
            // Alright - then we have to create a new bucket 
            if (found == false)
            {
              // A null label, or a label without a name, that is not yet a key gets its own
              // bucket.
              newNamespaces = new HashSet<Namespace>();
              newNamespaces.add(namespace);
              labelNames.put(label, newNamespaces);
            }
        }
      }
    }
  
    return labelNames;
  }

 /**
  * This utility is called to perform the intersection (only the common
  * names from both sets) resulting in one Set of Namespace values.
  * If one of the sets is null the other one is returned.
  */
  private Set<Namespace> intersectNamespaces(Set<Namespace> nameSet1,
    Set<Namespace> nameSet2)
  {
     Set<Namespace> intersect = null;

     // Null stands for an unconstrained namespace set, so intersecting with it yields the other
     // argument itself, not a copy.
     if (nameSet1 == null)
     {
        intersect = nameSet2;
     }
     else 
     if (nameSet2 == null)
     {
       intersect = nameSet1;
     }
     else
     {
        // Copied so that neither argument is changed.
        intersect = new HashSet<Namespace>(nameSet1);
        intersect.retainAll(nameSet2);
     }

     return intersect;
  }

 /**
  * This utility is called to perform the union (common and distinct names from
  * both sets) resulting in one Set of Namespace values. If either set is
  * null, null is returned.
  */
  private Set<Namespace> unionNamespaces(Set<Namespace> nameSet1,
    Set<Namespace> nameSet2)
  {
     Set<Namespace> union = null;

     // A union with an unconstrained set is unconstrained, so the result is null.
     if ((nameSet1 == null) || (nameSet2 == null))
     {
       union = null;
     }
     else
     {
        union = new HashSet<Namespace>(nameSet1);
        union.addAll(nameSet2);
     }

     return union;
  }
  
  /**
   * Adds the pending changes of the session (if any) to the result set.
   */
  private void setSessionDetails()
  {
    if (mMDSSession == null)
    {
      return;
    }

    if (mMDSSession.hasChanges())
    {
      // Collect the session's pending changes.
      Set<DocumentName> updatedDocNames = new HashSet<DocumentName>();
      List<QueryResult> updatedResults = new ArrayList<QueryResult>();

      DocumentResultsGenerator resultGen =
        new DocumentResultsGenerator(this, mIsListDocuments);

      // Metadata object changes and streamed object changes share the same collections, so a
      // document changed through both is named once.
      setChanges(mMDSSession.getMOChanges(), resultGen, updatedDocNames, 
                 updatedResults); 
      setChanges(StreamedObject.getSOChanges(mMDSSession), resultGen, updatedDocNames,
                 updatedResults);

      // Only non-empty collections are handed to the result set.
      if (!updatedDocNames.isEmpty())
      {
        mQueryResults.setUpdatedDocNames(updatedDocNames);
      }

      if (!updatedResults.isEmpty())
      {
        mQueryResults.setUpdatedResults(updatedResults);
      }
    }
  }

  /**
   * Set any ordering specifications on which the query should be bound
   * on (if necessary).
   */
  private void setSortDetails()
  {
    // make sure that the attributes to order by
    // are present in the QueryItems.
    nextOrderItem:
    for (Iterator<OrderByItem> orderIt = mOrderByAttributes.iterator();
         orderIt.hasNext();)
    {
      OrderByItem orderItem = orderIt.next();
      for (Iterator<QueryItem> retIt = mRetrievedAttributes.iterator();
           retIt.hasNext();)
      {
        QueryItem retItem = retIt.next();
        // An ordering item is appended to the retrieved items unless an equal item is already
        // there, so repeated executions do not add it twice.
        if (retItem.equals(orderItem))
        {
          // retrieved attributes already has the queryItem
          continue nextOrderItem;
        }
      }

      mRetrievedAttributes.add(orderItem);
    }
  }

  /* Recall, we visit in post-traversal order. This allows us to efficiently
   * propagate namespace information up to the top condition.
   *
   * Specifically, when we visit a Name condition, we determine the namespaces
   * belonging to that condition.  When we visit a set operator, we calculate
   * which namespaces correspond to the operation.  When we are done, we have
   * the set of namespaces.
   */
  private class NamespaceTour implements ConditionVisitor
  {
    /**
     * Creates the NamespaceTour object.
     */
    NamespaceTour()
    {
    }

    /**
     * Directly visits an And Condition node.
     *
     * @param cond Object. The And Condition object being visited.
     */
    @Override
    public void visitAnd(ConditionImpl cond)
    {
      // Get the namespaces of first condition
      cond.getFirstCondition().accept(this);
      // The first child's results are saved before the second child overwrites the shared fields.
      Set<Namespace> firstNamespaces = mNamespaceSet;
      boolean firstNeedNamespaceConditions = mNeedNamespaceConditions;
      
      // Get the namespaces of second condition
      mNamespaceSet = null;
      // Reset to the tour defaults so that a second child without a Name condition reports an
      // unconstrained set instead of inheriting the first child's namespaces.
      mNeedNamespaceConditions = true;
      cond.getSecondCondition().accept(this);

      // Perform the intersection operation between the two
      mNamespaceSet = intersectNamespaces(firstNamespaces, mNamespaceSet);
      // An And needs namespace conditions only when both children need them; true and false gives
      // false.
      mNeedNamespaceConditions =
        mNeedNamespaceConditions & firstNeedNamespaceConditions;

      // Get the stores corresponding to these namespaces
      InternalPManager pManager = 
        (InternalPManager) mMDSInstance.getPersistenceManager();
      mStoreSet = pManager.getStoreSet(mNamespaceSet);
      
      // Set the stores to the condition
      cond.setStoreSet(mStoreSet);
    }

    @Override
    public void visitAttribute(AttributeConditionImpl attrCond) {}

    @Override
    public void visitElement(ElementConditionImpl cond) {}

    @Override
    public void visitMDX(MDXConditionImpl cond) {}

    @Override
    public void visitMDXNull(MDXNullConditionImpl cond) {}

    @Override
    public void visitMOType(MOTypeConditionImpl typeCond) {}

    /* In case of Name conditions, gets the appropriate package
     * namespaces.
     */
    @Override
    public void visitName(NameConditionImpl cond)
    {
      // Set the query scope (all doc types, or only instance documents)
      cond.setAllDocTypes(mQueryAllDocTypes);

      // Get the namespaces for the package specified in the condition
      InternalPManager pManager = 
        (InternalPManager) mMDSInstance.getPersistenceManager();

      /* Truncate the package path so that we find the namespaces associated
       * with the package that contains this wild card match.  i.e.
       * '/AppA/Modules/%.pdk' is looked up as package '/AppA/Modules/'.
       */
      String packagePrefix = cond.getPackagePath();
      // Cuts the path back to the last slash before the first "%": "/AppA/Mod%" becomes
      // "/AppA/Mod" and then "/AppA/". Without a "%" the full path is used; with no slash before
      // the "%" the text before it is used as is.
      int wildcardStart = packagePrefix.indexOf("%");
      BooleanHolder namespacesStricter = new BooleanHolder(true);
      if (wildcardStart != -1)
      {
        packagePrefix = packagePrefix.substring(0, wildcardStart);
        int lastSlash = packagePrefix.lastIndexOf("/");
        if (lastSlash != -1)
        {
          packagePrefix = packagePrefix.substring(0, lastSlash + 1);
        }
      }

      mNamespaceSet =
          pManager.getNamespacesForPackage( packagePrefix, namespacesStricter);
      // The lookup reports through the holder whether namespace conditions must be added; the
      // holder starts as true.
      mNeedNamespaceConditions = namespacesStricter.value;

      // Unless all document types are queried, drop the CUSTOMIZATIONS
      // namespaces and require namespace conditions.
      if (mQueryAllDocTypes == false)
      {
        // Removing a CUSTOMIZATIONS namespace always forces namespace conditions, so the remaining
        // namespaces are selected by name. The removal changes the set that the lookup returned.
        for (Iterator<Namespace> nsit = mNamespaceSet.iterator();
             nsit.hasNext();)
        {
          Namespace namespace = nsit.next();
          if (namespace.getNamespaceRestriction() ==
                 NamespaceRestriction.CUSTOMIZATIONS)
          {
            nsit.remove();
            mNeedNamespaceConditions = true;
          }
        }
      }

      // Get the stores corresponding to these namespaces
      mStoreSet = pManager.getStoreSet(mNamespaceSet);

      // Set the stores to the condition
      cond.setStoreSet(mStoreSet);
    }

    /* In case of Or conditions, add the store lists from child conditions.
     */
    @Override
    public void visitOr(ConditionImpl cond)
    {
      // Get the namespaces of first condition
      cond.getFirstCondition().accept(this);
      Set<Namespace> firstNamespaces = mNamespaceSet;
      boolean firstNeedNamespaceConditions = mNeedNamespaceConditions;

      // Get the namespaces of second condition
      mNamespaceSet = null;
      mNeedNamespaceConditions = true;
      cond.getSecondCondition().accept(this);

      // Perform the union operation between the two lists of namespaces
      mNamespaceSet = unionNamespaces(firstNamespaces, mNamespaceSet);
      // An Or needs namespace conditions when either child needs them.
      mNeedNamespaceConditions |= firstNeedNamespaceConditions;
      
      // Update the stores lists by getting the stores from the namespaces
      InternalPManager pManager = 
        (InternalPManager) mMDSInstance.getPersistenceManager();
      mStoreSet = pManager.getStoreSet(mNamespaceSet);

      // Set the stores to the condition
      cond.setStoreSet(mStoreSet);
    }

    @Override
    public void visitReference(ReferenceFromConditionImpl refCond) {}

    @Override
    public void visitReference(ReferenceToConditionImpl refCond) {}

    @Override
    public void visitText(TextConditionImpl cond) {}
  }
  /**
   * The array size for metdata objects.
   */
  private int mArraySize;
  /**
   * This is the original condition for the Query. This serves as a template
   * and is reused to produce the current condition.
   */
  private ConditionImpl mCondition;
  /**
   * This is the current condition for the Query: the original condition,
   * possibly conjoined with namespace conditions for the current iteration
   * of the query execution.
   */
  private ConditionImpl mCurrentCondition;
  /**
   * The Label associated with the namespace(s) that this query is
   * currently running against. Without a VersionContext this is null.
   */
  private Label mCurrentLabel;
  /**
   * The Namespaces the underlying query will be run against - this is based
   * on the iteration of the Query with respect to the store and the Label
   * (or mainline).
   */
  private Set<Namespace> mCurrentNamespaces;
  /**
   * The Sandbox Label associated with the Sandbox this query is currently
   * running against. If null then it was not selected as an active
   * sandbox query part.
   */
  private Label mCurrentSandboxLabel;
  /**
   * The Sandbox name that is currently active. If null then no matching
   * Sandbox was found.
   */
  private String mCurrentSandboxName;
  /**
   * The execution sequence number of this query to distinguish it from other
   * queries on this Java Virtual Machine
   */
  private int mExecNumber;
  /**
   * Indicates if this query (and resulting query iterator) represents a listDependencies
   * operation.
   */
  private boolean mIsListDependencies;
  /**
   * Indicates if this query (and resulting query iterator) represents a listDocuments
   * operation.
   */
  private boolean mIsListDocuments;
  /**
   * Indicates if this query (and resulting query iterator) represents a listNames
   * operation.
   */
  private boolean mIsListNames;
  /**
   * Indicates if this query (and resulting query iterator) represents a listPackageContents
   * operation.
   */
  private boolean mIsListPackages;
  /**
   * Indicates if this query is only for Sandbox changes.
   */
  private boolean mIsSandboxPart;
  /**
   * The MDSInstance to be used to control query execution.
   */
  private MDSInstance mMDSInstance;
  /**
   * The MDSSession this Query is associated with.
   */
  private MDSSession mMDSSession;
  /**
   * The PContext for this execution of the query. Can be set
   * by the query creator by using the setPContext() method, or
   * is taken from the MDSSession if the query is session based,
   * or created internally otherwise.
   */
  private PContext mPContext;
  /**
   * Stores the list of attributes and elements to be retrieved
   * during the course of query execution.
   */
  private List<QueryItem> mRetrievedAttributes =
    new LinkedList<QueryItem>();
  /**
   * Stores the list of predicates to be retrieved
   * during the course of query execution.
   */
  private List<Predicate> mRetrievedPredicates =
    new LinkedList<Predicate>();

  /**
   * Stores the ordering information to be used during query execution.
   */
  private List<OrderByItem> mOrderByAttributes =
    new LinkedList<OrderByItem>();
  /*
   * Whether all document types are queried. Unless sandboxes are obeyed,
   * no sandbox is looked up in that case.
   */
  private boolean mQueryAllDocTypes;
   /**
    * The result set holding the current iteration of the query
    * executed on the current store.
    */
  private ResultSet mQueryResults;
  /**
   * Stores the ResultSets that have been opened (and must be cleaned up).
   */
  private List<ResultSet> mResultSets =
    new LinkedList<ResultSet>();
  /**
   * A set of namespaces that this query will be logically run against.
   */
  private Set<Namespace> mNamespaceSet;
  /**
   * When true, a name condition per namespace is conjoined for each pass. When false, at most one
   * restriction condition on "/" is added.
   */
  private boolean mNeedNamespaceConditions;
  /**
   * A set of stores that this query will be run on. It is null until the
   * namespaces of the condition have been determined.
   */
  private Set<MetadataStore> mStoreSet;
  /**
   * Whether the current sandbox is looked up even when all document
   * types are queried.
   */
  private boolean mObeySandbox;
  /**
   * Indicates whether the Query is writable.
   */
  private boolean mWritable;
}
