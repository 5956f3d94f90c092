package oracle.mds.internal.persistence.db;

import java.security.AccessControlContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.mds.core.MDSReference;
import oracle.mds.core.Predicate;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.db.fcf.BindVar;
import oracle.mds.internal.persistence.db.fcf.StatementRunner;
import oracle.mds.internal.persistence.db.platform.DBPlatform;
import oracle.mds.internal.persistence.db.shredded.DBOrderByAttribute;
import oracle.mds.internal.persistence.db.shredded.DBQueryItem;
import oracle.mds.internal.query.ConditionImpl;
import oracle.mds.internal.query.DocumentResultImpl;
import oracle.mds.internal.query.ElementResultImpl;
import oracle.mds.internal.query.OrderByItem;
import oracle.mds.internal.query.QueryImpl;
import oracle.mds.internal.query.QueryItemValue;
import oracle.mds.internal.query.ReferenceConditionImpl;
import oracle.mds.internal.query.ReferenceFromConditionImpl;
import oracle.mds.internal.security.PermissionHelper;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.MOName;
import oracle.mds.naming.PackageName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.naming.ResourceName;
import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.query.Condition;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;
import oracle.mds.versioning.Label;

/**
 * One run of a query on one database store: a subclass turns the query's condition into one SQL
 * statement, and the rows come back through {@link #fetch(int)}. This class drives the run
 * ({@link #executeQuery(QueryImpl)}) and gives the subclass the WHERE text and its bind values,
 * the clauses that scope rows of MDS_PATHS and MDS_DEPENDENCIES to the store's partition, the
 * current label or sandbox and the queried document types, and the results built from the rows.
 * <p>
 * Paths of a sandbox are kept under "/mdssys/sandbox/&lt;name&gt;"; the sandbox pass of a query
 * (see {@link QueryImpl#isSandboxPart()}) reads only those, the mainline pass none of them.
 */
public abstract class BaseDBQuery implements QueryIterator, BaseReposConstants
{
  /**
   * @param store the store queried
   * @param conn a connection to the store, a {@link DBMSConnection}; it is closed with the query
   */
  protected BaseDBQuery(MetadataStore store, MetadataStoreConnection conn)
  {
    mStore = store;
    mStoreConnection = conn;
  }

  /**
   * Runs the query: {@link #startQuery()}, {@link #processCondition} with the query's current
   * condition, then, when elements are listed, {@link #processRetrievedAttributes} and
   * {@link #processOrderByItems} (in that order, the second finds its items among the first), and
   * {@link #execute()}. On a failure the query is closed.
   * @param query the query, set up for this store and pass
   * @return this query, whose rows {@link #fetch(int)} gives
   */
  public QueryIterator executeQuery(QueryImpl query)
  {
    mQuery = query;
    try
    {
      startQuery();
      processCondition(query.getCondition());
      if (!query.isListDocuments())
      {
        List<QueryItem> items = new ArrayList<QueryItem>();
        if (query.getRetrievedItems() != null)
        {
          for (QueryItem item : query.getRetrievedItems())
          {
            items.add(new DBQueryItem(item));
          }
        }
        processRetrievedAttributes(items);
        List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
        if (query.getOrderByItems() != null)
        {
          for (OrderByItem item : query.getOrderByItems())
          {
            orderBy.add(new DBOrderByAttribute(item));
          }
        }
        processOrderByItems(orderBy);
      }
      execute();
    }
    catch (RuntimeException e)
    {
      close();
      throw e;
    }
    return this;
  }

  /**
   * Closes the store connection, once.
   */
  public void close()
  {
    MetadataStoreConnection conn = mStoreConnection;
    mStoreConnection = null;
    if (conn != null)
    {
      conn.close();
    }
  }

  /**
   * @return the SQL text of the query
   */
  public abstract String getSQL();

  /**
   * Gives the SQL its first parts; the base form records whether this is the sandbox pass.
   */
  protected void startQuery()
  {
    mSandboxPrefix = null;
    if (mQuery.isSandboxPart() && mQuery.getCurrentSandboxName() != null)
    {
      mSandboxPrefix = SANDBOX_ROOT + mQuery.getCurrentSandboxName();
    }
  }

  /**
   * Writes the condition into the SQL.
   * @param condition the condition
   * @return true if something was done for it
   */
  protected abstract boolean processCondition(Condition condition);

  /**
   * Adds the retrieved attributes, each a {@link DBQueryItem}, to the SQL.
   * @param attributes the attributes
   */
  protected abstract void processRetrievedAttributes(List<QueryItem> attributes);

  /**
   * Adds the ordering, each item a {@link DBOrderByAttribute}, to the SQL.
   * @param orderByItems the items
   */
  protected abstract void processOrderByItems(List<OrderByItem> orderByItems);

  /**
   * Runs the SQL.
   */
  protected abstract void execute();

  /**
   * Writes that the component is the document's root (it closes the group that
   * {@link #addReferenceFromWhereSession} opened for the documents referred to).
   */
  protected abstract void addRefFromSessionDocLevel();

  /**
   * Writes the match of the current component with elements named by document name and id.
   * @param elemRefs the elements
   */
  protected abstract void addRefFromSessionElems(List<MDSReference> elemRefs);

  /**
   * Writes the match of the current component with elements named by document GUID and id.
   * @param guidElemRefs the elements
   */
  protected abstract void addRefFromSessionGuidElems(List<MDSReference> guidElemRefs);

  /**
   * Called when the references of a changed document are written.
   */
  protected abstract void addRefFromSessionFinal();

  /**
   * @return the query being run
   */
  protected QueryImpl getQuery()
  {
    return mQuery;
  }

  /**
   * @return the connection the query runs on
   */
  protected MetadataStoreConnection getStoreConnection()
  {
    return mStoreConnection;
  }

  /**
   * @return the store queried
   */
  protected MetadataStore getMetadataStore()
  {
    return mStore;
  }

  /**
   * @return the dialect of the store's database
   */
  protected DBPlatform getDBPlatform()
  {
    if (mPlatform == null)
    {
      try
      {
        mPlatform = DBPlatform.getImplementation(getDBMSConnection().getOrCreateDBConnection());
      }
      catch (SQLException e)
      {
        throw new MDSRuntimeException(e);
      }
    }
    return mPlatform;
  }

  /**
   * @return the PARTITION_ID of the store's partition
   */
  protected int getPartitionId()
  {
    try
    {
      return getDBMSConnection().getPartitionID();
    }
    catch (MDSIOException e)
    {
      throw new MDSRuntimeException(e);
    }
  }

  /**
   * @return a table alias not given before in this query: "A1", "A2" and so on
   */
  protected String getAlias()
  {
    return "A" + (++mAliasCount);
  }

  /**
   * @return the WHERE conditions written so far, without the path clauses
   */
  protected StringBuilder getWhereClause()
  {
    return mWhere;
  }

  /**
   * @param text SQL to append to the WHERE conditions
   */
  protected void addToWhere(String text)
  {
    mWhere.append(text);
  }

  /**
   * Takes text off the end of the WHERE conditions, if they end with it.
   * @param text such as " AND "
   */
  protected void removeFromWhere(String text)
  {
    int start = mWhere.length() - text.length();
    if (start >= 0 && mWhere.indexOf(text, start) == start)
    {
      mWhere.setLength(start);
    }
  }

  /**
   * @param value the value of the next '?' of the SQL
   */
  protected void addBind(Object value)
  {
    mBinds.add(value);
  }

  /**
   * @return the bind values in the order of their '?' in the SQL; the list may be changed
   */
  protected List<Object> getBindVars()
  {
    return mBinds;
  }

  /**
   * @param condition a condition
   * @return true if the condition applies to this query's store: it names no stores, or names
   *         this one (or a store that hands on to it)
   */
  protected boolean conditionApplies(Condition condition)
  {
    Set<MetadataStore> stores = ((ConditionImpl) condition).getStoreSet();
    if (stores == null || stores.contains(mStore))
    {
      return true;
    }
    for (MetadataStore store : stores)
    {
      while (store instanceof DelegatingMetadataStore)
      {
        store = ((DelegatingMetadataStore) store).getDelegatee();
        if (store == mStore)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Appends the clauses that keep the paths of alias to the store's partition and to the
   * versions the query reads: the current ones, or those of the current label.
   * @param sb the SQL being written
   * @param alias the alias of MDS_PATHS
   * @param binds where the values of the clauses' '?' go
   */
  protected void addPathClauses(StringBuilder sb, String alias, List binds)
  {
    sb.append(alias).append(".PATH_PARTITION_ID=? AND ");
    binds.add(getPartitionId());
    addVersionClause(sb, alias + ".PATH_LOW_CN", alias + ".PATH_HIGH_CN", binds);
  }

  /**
   * Appends the clauses on MDS_PATHS that choose the pass (the sandbox's paths, or no sandbox
   * path) and, unless all document types are queried, leave out the paths under a "mdssys"
   * package (customizations, translations, extended metadata).
   * @param sb the SQL being written, to which " AND " and the clauses are appended
   * @param binds where the values of the clauses' '?' go
   */
  protected void startPathRestrictions(StringBuilder sb, List binds)
  {
    String prefix = (mSandboxPrefix == null) ? "" : escapeLike(mSandboxPrefix);
    if (mSandboxPrefix != null)
    {
      sb.append(" AND MDS_PATHS.PATH_FULLNAME like ? escape '\\'");
      binds.add(prefix + "/%");
    }
    if (!mQuery.isAllDocTypes())
    {
      // The appended '/' also catches a package named mdssys itself.
      sb.append(" AND ");
      getDBPlatform().concat(sb, "MDS_PATHS.PATH_FULLNAME", "'/'");
      sb.append(" not like ? escape '\\'");
      binds.add(prefix + "%/" + MDSSYS + "/%");
    }
    else if (mSandboxPrefix == null)
    {
      sb.append(" AND MDS_PATHS.PATH_FULLNAME not like ? escape '\\'");
      binds.add(escapeLike(SANDBOX_ROOT) + "%");
    }
  }

  /**
   * @param path a path as stored
   * @return the path without the sandbox prefix of this pass
   */
  protected String removeSandboxPrefix(String path)
  {
    if (mSandboxPrefix != null && path != null && path.startsWith(mSandboxPrefix + "/"))
    {
      return path.substring(mSandboxPrefix.length());
    }
    return path;
  }

  /**
   * @param path an absolute path, such as "/a"
   * @return the path as stored in this pass: with the sandbox prefix in the sandbox pass
   *         ("/a" becomes "/mdssys/sandbox/s/a", "/" becomes "/mdssys/sandbox/s")
   */
  protected String addSandboxPrefix(String path)
  {
    if (mSandboxPrefix == null)
    {
      return path;
    }
    return "/".equals(path) ? mSandboxPrefix : mSandboxPrefix + path;
  }

  /**
   * Like {@link #addSandboxPrefix} for a path that may end with '/', which it keeps.
   * @param path an absolute path, such as "/a/"
   * @return the path as stored in this pass
   */
  protected String addSandboxPrefixSlash(String path)
  {
    return (mSandboxPrefix == null) ? path : mSandboxPrefix + path;
  }

  /**
   * @return the extended metadata properties the query retrieves; may be empty
   */
  protected List<Predicate> getPredicates()
  {
    return mQuery.getRetrievedPredicates();
  }

  /**
   * Reads the values of extended metadata properties of a document: the values of the elements
   * of that name directly under the root of the document's extended metadata (MDX) document
   * (those of an entry belong to its element), in document order.
   * @param path the document's absolute name
   * @param predicates the properties
   * @return the values of each property (an empty list when it has none)
   */
  protected Map<Predicate, List<String>> getPredicateValues(String path,
                                                            List<Predicate> predicates)
  {
    Map<Predicate, List<String>> values = new HashMap<Predicate, List<String>>();
    String mdxPath;
    try
    {
      mdxPath = addSandboxPrefix(NamingUtil.generateMDXDocName(
        (MOName) DocumentName.create(path)).getAbsoluteName());
    }
    catch (ReferenceException e)
    {
      throw new MDSRuntimeException(e);
    }
    for (Predicate predicate : predicates)
    {
      QName name = predicate.getQName();
      List<BindVar> binds = BindVar.createList();
      binds.add(BindVar.getString(mdxPath));
      binds.add(BindVar.getInt(getPartitionId()));
      binds.add(BindVar.getString(name.getLocalPart()));
      String sql = PREDICATE_VALUES_QUERY;
      if (name.getNamespaceURI().length() == 0)
      {
        sql += " AND c.COMP_NSID=0";
      }
      else
      {
        sql += " AND c.COMP_NSID=(SELECT NS_ID FROM MDS_NAMESPACES WHERE NS_URI=?" +
               " AND NS_PARTITION_ID=p.PATH_PARTITION_ID)";
        binds.add(BindVar.getString(name.getNamespaceURI()));
      }
      try
      {
        values.put(predicate, StatementRunner.executeQuery(
          getDBMSConnection().getOrCreateDBConnection(),
          getDBMSConnection().getConnectionManager(), sql + " ORDER BY c.COMP_SEQ", binds,
          new StatementRunner.ResultReader<List<String>>()
          {
            public List<String> read(ResultSet rs) throws SQLException
            {
              List<String> list = new ArrayList<String>();
              while (rs.next())
              {
                list.add(rs.getString(1));
              }
              return list;
            }
          }));
      }
      catch (MDSIOException e)
      {
        throw new MDSRuntimeException(e);
      }
    }
    return values;
  }

  /**
   * @param path an absolute name
   * @param type DOCUMENT_TYPE or PACKAGE_TYPE
   * @return true if the caller may read the document (packages are always listed)
   */
  protected boolean isAuthorized(String path, String type)
  {
    PContext pContext = mQuery.getPContext();
    AccessControlContext acc = (pContext == null) ? null : pContext.getAccessControlContext();
    if (acc == null || !DOCUMENT_TYPE.equals(type))
    {
      return true;
    }
    try
    {
      PermissionHelper.checkRead(DocumentName.create(path), acc);
      return true;
    }
    catch (SecurityException e)
    {
      return false;
    }
    catch (ReferenceException e)
    {
      return false;
    }
  }

  /**
   * Makes the result of a document or package row.
   * @param path its absolute name
   * @param localRef the element a reference condition matched, or null or empty
   * @param type DOCUMENT_TYPE or PACKAGE_TYPE
   * @param guid the document's GUID, or null or empty
   * @param rootElem the document's root element, or null
   * @param role the role of the matched reference, or null or empty
   * @param predicates the retrieved extended metadata property values, or null
   * @return the result
   * @throws ReferenceException if the name is not valid
   */
  protected QueryResult createDocResult(String path, String localRef, String type, String guid,
                                        QName rootElem, String role,
                                        Map<Predicate, List<String>> predicates)
    throws ReferenceException
  {
    ResourceName name = PACKAGE_TYPE.equals(type) ? PackageName.createPackageName(path) :
      DocumentName.create(path);
    return new DocumentResultImpl(name, type, toGUID(guid), rootElem, toLocalRef(localRef),
                                  emptyToNull(role), predicates);
  }

  /**
   * Makes the result of an element row.
   * @param values the values of the retrieved attributes
   * @param path the absolute name of the element's document
   * @param rootElem the document's root element, or null
   * @param guid the document's GUID, or null or empty
   * @param compId the element's id, or null
   * @param elem the element's name
   * @param role the role of the matched reference, or null or empty
   * @return the result
   * @throws ReferenceException if the name is not valid
   */
  protected QueryResult createElementResult(List<QueryItemValue> values, String path,
                                            QName rootElem, String guid, String compId,
                                            QName elem, String role)
    throws ReferenceException
  {
    // Attribute values are kept with entity references; the caller gets the value itself
    List<QueryItemValue> plain = new ArrayList<QueryItemValue>();
    for (QueryItemValue v : values)
    {
      String s = v.getValue();
      plain.add(new QueryItemValue(v.getQueryItem(), (s == null) ? null :
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")));
    }
    return new ElementResultImpl(DocumentName.create(path), rootElem, toGUID(guid),
                                 toLocalRef(compId), elem, emptyToNull(role), plain);
  }

  /**
   * Appends " IN (?, ...)" with one value per element: the document's GUID, or else its name,
   * then '#' and the element's id, such as "/a/b.xml#c1".
   * @param refs the elements
   */
  protected void addReferenceList(List<MDSReference> refs)
  {
    addToWhere(" IN (");
    for (int i = 0; i < refs.size(); i++)
    {
      MDSReference ref = refs.get(i);
      MDSGUID guid = ref.getMOReference().getGUID();
      String doc = (guid != null) ? guid.toString() :
        addSandboxPrefix(ref.getMOReference().getMOName().getAbsoluteName());
      addToWhere((i == 0) ? "?" : ",?");
      addBind(doc + "#" + ref.getLocalReference().getLocalReferenceValue());
    }
    addToWhere(")");
  }

  /**
   * Writes a reference-from condition whose referring (child) document was changed in the
   * session: the objects it refers to now, as the session found them (see
   * {@link ReferenceFromConditionImpl#getParentRefs()}), are matched by name or GUID rather than
   * through MDS_DEPENDENCIES.
   * @param condition the condition
   */
  protected void addReferenceFromWhereSession(ReferenceFromConditionImpl condition)
  {
    List<MDSReference> docRefs = new ArrayList<MDSReference>();
    List<MDSReference> elemRefs = new ArrayList<MDSReference>();
    List<MDSReference> guidElemRefs = new ArrayList<MDSReference>();
    if (condition.getParentRefs() != null)
    {
      for (MDSReference ref : condition.getParentRefs())
      {
        if (ref.getLocalReference() == null || mQuery.isListDocuments())
        {
          docRefs.add(ref);
        }
        else if (ref.getMOReference().getGUID() != null)
        {
          guidElemRefs.add(ref);
        }
        else
        {
          elemRefs.add(ref);
        }
      }
    }
    String op = "";
    addToWhere("(");
    if (!docRefs.isEmpty())
    {
      addToWhere("((");
      String nameOp = "";
      for (MDSReference ref : docRefs)
      {
        MDSGUID guid = ref.getMOReference().getGUID();
        addToWhere(nameOp + ((guid != null) ? "MDS_PATHS.PATH_GUID=?" : "MDS_PATHS.PATH_FULLNAME=?"));
        addBind((guid != null) ? guid.toString() :
                addSandboxPrefix(ref.getMOReference().getMOName().getAbsoluteName()));
        nameOp = " OR ";
      }
      addToWhere(")");
      if (mQuery.isListDocuments())
      {
        addToWhere(")");
      }
      else
      {
        addRefFromSessionDocLevel();
      }
      op = " OR ";
    }
    if (!elemRefs.isEmpty())
    {
      addToWhere(op);
      addRefFromSessionElems(elemRefs);
      op = " OR ";
    }
    if (!guidElemRefs.isEmpty())
    {
      addToWhere(op);
      addRefFromSessionGuidElems(guidElemRefs);
      op = " OR ";
    }
    if (op.length() == 0)
    {
      addToWhere("0=1");
    }
    addRefFromSessionFinal();
    addToWhere(")");
  }

  /**
   * Writes the dependencies (rows of alias) whose referring (child) document is the given one,
   * by name or GUID, and, when given, whose referring element is the given one, and which carry
   * one of the condition's roles.
   * @param alias the alias of MDS_DEPENDENCIES
   * @param name the child document's absolute name, or null when the GUID is given
   * @param guid the child document's GUID, or null
   * @param localRef the child element, or null
   * @param condition the condition
   */
  protected void addDepFrom(String alias, String name, String guid, LocalReference localRef,
                            ReferenceFromConditionImpl condition)
  {
    addDepPartition(alias);
    String childAlias = getAlias();
    addToWhere(alias + ".DEP_CHILD_DOCID IN (SELECT " + childAlias + ".PATH_DOCID FROM " +
               "MDS_PATHS " + childAlias + " WHERE " + childAlias +
               ((name != null) ? ".PATH_FULLNAME=?" : ".PATH_GUID=?"));
    addBind((name != null) ? addSandboxPrefix(name) : guid);
    addToWhere(" AND " + childAlias + ".PATH_TYPE='" + DOCUMENT_TYPE + "' AND ");
    addPathClauses(mWhere, childAlias, mBinds);
    addToWhere(")");
    if (localRef != null)
    {
      addToWhere(" AND " + alias + ".DEP_CHILD_LOCALREF=?");
      addBind(localRef.getLocalReferenceValue());
    }
    addReferenceRoles(condition,
                      condition.isToParentRole() ? "DEP_TOPARENT_ROLE" : "DEP_TOCHILD_ROLE",
                      alias);
  }

  /**
   * Writes that the dependencies of alias are of the store's partition and of the versions read,
   * followed by " AND ".
   * @param alias the alias of MDS_DEPENDENCIES
   */
  protected void addDepPartition(String alias)
  {
    addToWhere(alias + ".DEP_PARTITION_ID=? AND ");
    addBind(getPartitionId());
    addVersionClause(mWhere, alias + ".DEP_LOW_CN", alias + ".DEP_HIGH_CN", mBinds);
    addToWhere(" AND ");
  }

  /**
   * Writes " AND roleCol IN (?, ...)" when the condition names roles.
   * @param condition the condition
   * @param roleCol the role column, DEP_TOPARENT_ROLE or DEP_TOCHILD_ROLE
   * @param alias the alias of MDS_DEPENDENCIES
   */
  protected void addReferenceRoles(ReferenceConditionImpl condition, String roleCol,
                                   String alias)
  {
    String[] roles = condition.getRoles();
    if (roles == null || roles.length == 0)
    {
      return;
    }
    addToWhere(" AND " + alias + '.' + roleCol + " IN (");
    for (int i = 0; i < roles.length; i++)
    {
      addToWhere((i == 0) ? "?" : ",?");
      addBind(roles[i]);
    }
    addToWhere(")");
  }

  /**
   * Appends the join of the dependencies of depAlias with the path (MDS_PATHS) they refer to:
   * the parent named by GUID or by name.
   * @param sb the SQL being written
   * @param depAlias the alias of MDS_DEPENDENCIES
   * @param namePrefix what the path's name has in front of the dependency's parent name, or ""
   */
  protected void addDepFromPathJoin(StringBuilder sb, String depAlias, String namePrefix)
  {
    sb.append(depAlias).append(".DEP_PARTITION_ID=MDS_PATHS.PATH_PARTITION_ID AND (")
      .append(depAlias).append(".DEP_PARENT_DOCNAME=MDS_PATHS.PATH_GUID OR MDS_PATHS.PATH_FULLNAME=");
    if (namePrefix.length() == 0)
    {
      sb.append(depAlias).append(".DEP_PARENT_DOCNAME");
    }
    else
    {
      getDBPlatform().concat(sb, "'" + namePrefix.replace("'", "''") + "'",
                             depAlias + ".DEP_PARENT_DOCNAME");
    }
    sb.append(')');
  }

  /**
   * Appends the join of the dependencies of depAlias with the path (MDS_PATHS) that refers.
   * @param sb the SQL being written
   * @param depAlias the alias of MDS_DEPENDENCIES
   */
  protected void addDepToPathJoin(StringBuilder sb, String depAlias)
  {
    sb.append(depAlias).append(".DEP_PARTITION_ID=MDS_PATHS.PATH_PARTITION_ID AND ")
      .append(depAlias).append(".DEP_CHILD_DOCID=MDS_PATHS.PATH_DOCID");
  }

  /**
   * Writes the conditions that make pathAlias the path of a document associated with the
   * document of the outer MDS_PATHS (of this partition and the versions read), through the
   * mainline or the sandbox adder as the pass is.
   * @param mainline the adder of the mainline pass
   * @param sandbox the adder of the sandbox pass
   * @param pathAlias the alias of the associated document's MDS_PATHS
   */
  protected void addAssociatedPath(AssociatedPathAdder mainline, AssociatedPathAdder sandbox,
                                   String pathAlias)
  {
    addToWhere(pathAlias + ".PATH_PARTITION_ID=MDS_PATHS.PATH_PARTITION_ID AND " + pathAlias +
               ".PATH_TYPE='" + DOCUMENT_TYPE + "' AND ");
    addVersionClause(mWhere, pathAlias + ".PATH_LOW_CN", pathAlias + ".PATH_HIGH_CN", mBinds);
    addToWhere(" AND " + pathAlias + ".PATH_FULLNAME=");
    ((mSandboxPrefix == null) ? mainline : sandbox).addAssociatedName(getDBPlatform(), mWhere,
      "MDS_PATHS.PATH_FULLNAME", "MDS_PATHS.PATH_NAME");
  }

  /**
   * Writes, for a document, the name of a document associated with it.
   */
  public interface AssociatedPathAdder
  {
    /**
     * Appends the SQL expression of the associated document's name.
     * @param platform the dialect of the database
     * @param sb the SQL being written
     * @param fullNameExpr the SQL expression of the document's absolute name
     * @param nameExpr the SQL expression of the document's local name
     */
    void addAssociatedName(DBPlatform platform, StringBuilder sb, String fullNameExpr,
                           String nameExpr);
  }

  /**
   * Appends the version clause: with no current label, the current rows (high CN null);
   * otherwise the rows the label's change number saw.
   */
  private void addVersionClause(StringBuilder sb, String lowCol, String highCol, List binds)
  {
    Label label = mQuery.getCurrentLabel();
    if (label == null)
    {
      sb.append(highCol).append(" IS NULL");
      return;
    }
    sb.append(lowCol).append("<=").append(LABEL_CN_QUERY).append(" AND (").append(highCol)
      .append(" IS NULL OR ").append(highCol).append('>').append(LABEL_CN_QUERY).append(')');
    for (int i = 0; i < 2; i++)
    {
      binds.add(label.getName());
      binds.add(getPartitionId());
    }
  }

  private DBMSConnection getDBMSConnection()
  {
    return (DBMSConnection) mStoreConnection;
  }

  private static String escapeLike(String s)
  {
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  private static String emptyToNull(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }

  private static MDSGUID toGUID(String guid)
  {
    return (guid == null || guid.length() == 0) ? null : MDSGUID.fromString(guid);
  }

  private static LocalReference toLocalRef(String ref)
    throws ReferenceException
  {
    return (ref == null || ref.length() == 0) ? null : LocalReference.createLocalReference(ref);
  }

  private static final String MDSSYS = "mdssys";
  private static final String SANDBOX_ROOT = "/" + MDSSYS + "/sandbox/";
  private static final String LABEL_CN_QUERY =
    "(SELECT LABEL_CN FROM MDS_LABELS WHERE LABEL_NAME=? AND LABEL_PARTITION_ID=?)";
  private static final String PREDICATE_VALUES_QUERY =
    "SELECT c.COMP_VALUE FROM MDS_PATHS p JOIN MDS_COMPONENTS c ON" +
    " c.COMP_PARTITION_ID=p.PATH_PARTITION_ID AND c.COMP_CONTENTID=p.PATH_CONTENTID" +
    " WHERE p.PATH_FULLNAME=? AND p.PATH_PARTITION_ID=? AND p.PATH_HIGH_CN IS NULL" +
    " AND p.PATH_TYPE='" + DOCUMENT_TYPE + "' AND c.COMP_LEVEL=1 AND c.COMP_LOCALNAME=?";

  private final MetadataStore mStore;
  private MetadataStoreConnection mStoreConnection;
  private QueryImpl mQuery;
  private DBPlatform mPlatform;
  private String mSandboxPrefix;
  private int mAliasCount;
  private final StringBuilder mWhere = new StringBuilder();
  private final List<Object> mBinds = new ArrayList<Object>();
}
