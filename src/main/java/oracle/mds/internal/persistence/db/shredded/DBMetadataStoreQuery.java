/*
 * Builds SQL for metadata queries over a repository that stores each document as rows of paths,
 * components, attributes, namespaces and dependencies, then runs it and turns the rows into query
 * results. startQuery seeds the select, from and join fragments and picks a mode: whole documents
 * or individual components. Condition processing starts at processCondition and works through
 * processCondition2, appending where text together with bind values in the same order.
 * processRetrievedAttributes and processOrderByItems add selected attribute columns and sorting.
 * getSQL assembles the fragments, adding a union over package rows when packages are listed,
 * execute prepares and binds the statement, and fetch or fetchDocuments page through the result
 * set. Every "?" written must line up with a bind added in the same order, so the steps that
 * splice bind lists depend on this ordering.
 */
package oracle.mds.internal.persistence.db.shredded;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.mds.core.MDSReference;
import oracle.mds.core.Predicate;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.BufferedMetadataStore;
import oracle.mds.internal.persistence.db.BaseDBQuery;
import oracle.mds.internal.persistence.db.ConnectionManager;
import oracle.mds.internal.persistence.db.DBStoreUtils;
import oracle.mds.internal.persistence.db.fcf.MDSDBIOException;
import oracle.mds.internal.query.NameConditionImpl;
import oracle.mds.internal.query.OrderByItem;
import oracle.mds.internal.query.QueryImpl;
import oracle.mds.internal.query.QueryItemValue;
import oracle.mds.internal.query.ReferenceFromConditionImpl;
import oracle.mds.internal.query.ReferenceToConditionImpl;
import oracle.mds.internal.util.MDSDebugLogLevel;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.internal.version.VersionUtils;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.NamespaceRestriction;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.stores.db.DBMetadataStore;
import oracle.mds.query.AttributeCondition;
import oracle.mds.query.Condition;
import oracle.mds.query.ElementCondition;
import oracle.mds.query.MDXCondition;
import oracle.mds.query.MOTypeCondition;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryResult;
import oracle.mds.query.ReferenceCondition;
import oracle.mds.query.ReferenceFromCondition;
import oracle.mds.query.ReferenceToCondition;
import oracle.mds.query.TextCondition;
import oracle.mds.resource.MDSMessageKey;

/**
 * Query implementation for the "shredded" database repository.
 */
public final class DBMetadataStoreQuery extends BaseDBQuery implements ShreddedReposConstants
{
	/**
	 * Markers for component values stored as a CDATA section; processTextCondition wraps a search
	 * value in them so it matches such stored text as well.
	 */
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	private static final String DEP_TABLE = "MDS_DEPENDENCIES";
	/**
	 * Prefix shared by trace messages and the execute timer's noun.
	 */
	private static final String NOUN_NAME = "/oracle/mds/internal/persistence/db/DBMetadataStoreQuery/";
	private static final String EXECUTE = "execute";

	/**
	 * Factory method creating a query for the given store and connection.
	 * @param store metadata store
	 * @param conn connection that corresponds to the store.
	 * @return an instance of DBMetadataStoreQuery.
	 */
	public static DBMetadataStoreQuery create(
		MetadataStore store,
		MetadataStoreConnection conn) {
		// Delegates to the private constructor, which obtains the database connection and
		// repository version from the store.
		return new DBMetadataStoreQuery(store, conn);
	}

	/**
 	 * Closes the query and frees its resources
 	 */
	public void close() {
		// Clearing mResultSet is what stops the fetch loops, because both run only while it is
		// non-null. A fetch call made after the rows run out therefore returns an empty list
		// instead of failing.
		DBStoreUtils.closeStatement(mStatement, mResultSet);
		mStatement = null;
		mResultSet = null;
		mConnection = null;
		super.close();
	}

	/**
 	 * Fetches the requested number of results from the query resultset
 	 * @param arraySize Number of results to fetch
 	 * @return List of results
 	 */
	public List fetch(int arraySize) {
		// Predicates are re-read on every call, and fetchDocuments reads this field too, so it
		// must be set before that branch runs.
		mPredicates = getPredicates();
		// Document listing selects a different column layout, so it needs its own row reader.
		if (mListDocuments) {
			return fetchDocuments(arraySize);
		}
		List<QueryResult> resultSet = new ArrayList<QueryResult>();
		try {
			// Skipped rows do not count toward the batch. For example, with arraySize 10 and three
			// rows rejected, 13 rows are read before the loop ends.
			while ((resultSet.size() < arraySize) && (null != mResultSet)) {
				// On exhaustion the statement is closed and the partial batch is returned, and it
				// may be empty.
				if (!mResultSet.next()) {
					close();
					return resultSet;
				}
				// Read result set, extract data, and apply security filter
				List<QueryItemValue> thisAttributeList = new LinkedList<QueryItemValue>();
				// Columns are read by position in the order startQuery selects them: full path,
				// root element namespace and name, GUID, namespace URI, component local name,
				// component id, component sequence. A role column follows for dependency queries,
				// then one ATT_VALUE per retrieved attribute.
				int columnNumber = 1;
				String absDocRef = mResultSet.getString(columnNumber++);
				String rootElemNS = null;
				String rootElemName = null;
				String guid = null;
				String compNamespace = null;
				String compName = null;
				String compID = null;
				String roleName = null;
				Map<Predicate, List<String>> predicateMap = null;

				// Remove the sandbox information from the path
				absDocRef = removeSandboxPrefix(absDocRef);
				
				// Unauthorized documents are skipped before their remaining columns are read, and
				// next() moves past the rest of the row.
				if (!isAuthorized(absDocRef, "DOCUMENT")) {
					continue;
				}
				rootElemNS = mResultSet.getString(columnNumber++);
				rootElemName = mResultSet.getString(columnNumber++);
				guid = mResultSet.getString(columnNumber++);
				compNamespace = mResultSet.getString(columnNumber++);
				compName = mResultSet.getString(columnNumber++);
				compID = mResultSet.getString(columnNumber++);
				// The sequence column is still selected, so the counter must step past it to keep
				// the attribute columns aligned.
				columnNumber++; // just to consume the COMP_SEQ column
				// In component mode addReferenceSelect adds only the role column, never a local
				// reference, so only one extra column is read here.
				if (mDependencyQuery) {
					roleName = mResultSet.getString(columnNumber++);
				}
				if (mPredicates != null && mPredicates.size() > 0) {
					predicateMap = getPredicateValues(absDocRef, mPredicates);
				}
				// Attribute values come in the same order that addAttributes appended their
				// alias.ATT_VALUE columns to the select list.
				if (mAttributes != null) {
					int n = mAttributes.size();
					for (int i = 0; i < n; i++) {
						DBQueryItem qa = (DBQueryItem) mAttributes.get(i);
						QueryItemValue qaNew =	new QueryItemValue(qa, mResultSet.getString(columnNumber++));
						thisAttributeList.add(qaNew);
					}
				}

				QueryResult queryResult = null;
				try {
					QName rootElemQName = null;
					if (rootElemName != null) {
						rootElemQName = new QName(rootElemNS, rootElemName);
					}
					// The continue here runs inside the try block and skips straight to the next
					// row.
					if (compName == null) {
						// Document has no base component, so don't return anything
						continue;
					}
					QName elemQName = new QName(compNamespace, compName);
					queryResult = createElementResult(thisAttributeList, 
						absDocRef, rootElemQName, guid, compID, elemQName, roleName); 
				}
				catch (ReferenceException e) {
					// Rows whose reference cannot be built are dropped rather than failing the
					// whole fetch.
					continue;
				}
				if (queryResult != null) {
					resultSet.add(queryResult);
				}
			}	// while loop
			return resultSet;
		} catch (SQLException se) {
			// createException attaches the current SQL text to the error.
			throw createException(se);
		}
	}

	/**
	 * Assembles the select list, attribute columns, from clause and join clause. The join clause
	 * already opens the WHERE and holds path restrictions, so condition text is attached with AND.
	 */
	public String getSQL() {
		// if from is dependency, complete it here
		if (mDependencyQuery) {
			// The reference columns depend on which dependency sources were recorded while
			// conditions were processed, so they can only be added at this point.
			addReferenceSelect();
		}
		StringBuilder returnString = new StringBuilder();
		returnString.append(mSelectClause + mSelectAttrs + " " + mFromClause + " "+ mJoinClause);
		if (getWhereClause().length() > 0) {
			returnString.append(" AND "+ getWhereClause());
		}
		if (mPackageSearch) {
			// complete binds for selects
			sortOutBindVariables();
			// union the two fragments from additional packages
			returnString.append(" UNION " + mPackageSelectClause + " " + mPackageFromClause);
			// add where, if not empty
			if (mPackageWhereClause.length() > 0) {
				returnString.append(" AND "+ mPackageWhereClause);
			}
		}
		// ORDER BY goes last so that it follows any union.
		returnString.append(" "+ mOrderByClause);
		return returnString.toString();
	}

	protected void addRefFromSessionDocLevel() {
		// Restricts the match to the document-level component (sequence 0), and the appended text
		// carries a closing parenthesis.
		addToWhere(" AND "+ "MDS_COMPONENTS" +'.'+"COMP_SEQ" +"=0)");
	}

	protected void addRefFromSessionElems(List<MDSReference> elemRefs) {
		// Listing documents needs a separate component alias. In component mode the main
		// MDS_COMPONENTS table is reused, and setFromAndJoin finds it already in the from clause
		// and adds nothing.
		String compAlias = (mListDocuments)? getAlias(): "MDS_COMPONENTS";
		StringBuilder conc1 = new StringBuilder();
		// Writes the expression path + '#' + component id into the where clause, for example
		// /a/b.xml#c1, and addReferenceList then compares it with the element references.
		getDBPlatform().concat(conc1, "MDS_PATHS."+"PATH_FULLNAME", "'#'");
		getDBPlatform().concat(getWhereClause(), conc1.toString(), compAlias + "."+ "COMP_ID");
		addReferenceList(elemRefs);
		setFromAndJoin("MDS_COMPONENTS", compAlias);
		// Recording COMP_TABLE_ID makes addReferenceSelect use mRefLastAlias.COMP_ID as the local
		// reference column.
		mDependencySources.add(DependencySource.COMP_TABLE_ID);
		mRefLastAlias = compAlias;
	}
	
	protected void addRefFromSessionFinal() {
		// no-op
	}

	protected void addRefFromSessionGuidElems(List<MDSReference> guidElemRefs) {
		// Works like addRefFromSessionElems, but the key is built from the path GUID rather than
		// the full name, giving guid#componentId.
		String compAlias = (mListDocuments)? getAlias(): "MDS_COMPONENTS";
		StringBuilder conc1 = new StringBuilder();
		getDBPlatform().concat(conc1, "MDS_PATHS" +'.'+ "PATH_GUID", "'#'");
		getDBPlatform().concat(getWhereClause(), conc1.toString(), compAlias + '.'+ "COMP_ID");
		addReferenceList(guidElemRefs);
		setFromAndJoin("MDS_COMPONENTS", compAlias);
		mDependencySources.add(DependencySource.COMP_TABLE_ID);
		mRefLastAlias = compAlias;
	}
	
	/**
	 * Prepares the assembled SQL and binds values by Java type: String, Long and Integer use typed
	 * setters, null is bound as Types.NULL, and anything else goes through setObject. JDBC
	 * parameters are 1-based, hence i + 1.
	 */
	protected void execute() {
		String query = getSQL();
		StringBuffer logMsg = null;
		try {
			// The trace message is built only when trace logging is on, which avoids concatenating
			// long SQL otherwise.
			boolean willLog = MDSLogger.willLog(MDSDebugLogLevel.TRACE);
			
			EXECUTE_TIMER.start();
			if (willLog) {
				logMsg = new StringBuffer("Executing query :"+ query +";\n Using binds :"); 
			}
			// The statement is kept in a field so that close() can release it together with the
			// result set.
			mStatement = mConnection.prepareStatement(query);
			List bindVars = getBindVars();
			int n = bindVars.size();
			for (int i = 0; i < n; i++) {
				Object sqlBind = bindVars.get(i);
				if (willLog) {
					logMsg = logMsg.append(sqlBind +" ");
				}
				if (sqlBind instanceof String) {
					mStatement.setString(i + 1, (String) sqlBind);
				} else if (sqlBind instanceof Long) {
					mStatement.setLong(i + 1, (Long) sqlBind);
				} else if (sqlBind instanceof Integer) {
					mStatement.setInt(i + 1, (Integer) sqlBind);
				} else if (sqlBind == null) {
					mStatement.setNull(i + 1, Types.NULL);
				} else {
					mStatement.setObject(i + 1, sqlBind);
				}
			}

			if (willLog) {
				MDSLogger.trace(NOUN_NAME + "execute:\n" + logMsg.toString(), null);
			}
			
			mResultSet = mStatement.executeQuery();
			// The timer is stopped only after a successful execution; cleanup in the finally block
			// runs on both success and failure.
			EXECUTE_TIMER.stop();
		} 
		catch (SQLException se) {
			throw createException(se);
		} 
		finally {
			EXECUTE_TIMER.cleanup();
		}
	}

	/*
	 * When this method returns true, that does not necessarily mean that the SQL
	 * where clause was lengthened but possibly just that something to be done in
	 * the query was done.
	 */
	protected boolean processCondition(Condition condition) {
		// Conditions the base class rejects write nothing and report false.
		if (condition != null && super.conditionApplies(condition)) {
			// At the top level there is no sibling operator or deferred list, so an attribute
			// condition here is written immediately.
			processCondition2(condition, null, null);
			return true;
		}
		return false;
	}

	/**
	 * Each order-by item must equal one of the retrieved attributes, because indexOf relies on
	 * equals. The item takes over that attribute's alias so the ORDER BY names its joined
	 * ATT_VALUE column, and aliases exist only after processRetrievedAttributes has run.
	 */
	protected void processOrderByItems(List<OrderByItem> orderByItems) {
		int n = orderByItems.size();
		for (int i = 0; i < n; i++) {
			// Find any existing alias for the attribute
			DBOrderByAttribute oba = (DBOrderByAttribute) orderByItems.get(i);
			int obi = mAttributes.indexOf(oba);
			DBQueryItem aqi = (DBQueryItem) mAttributes.get(obi);
			oba.setAlias(aqi.getAlias());
			String obaNS = oba.getNamespace();
			if (obaNS != null) {
				int obaNSID = oba.getOrderByAttributeNSID();
				// A negative namespace ID means it is not yet resolved, so the attribute's
				// resolved ID is copied over.
				if (obaNSID < 0) {
					oba.setOrderByAttributeNSID(aqi.getNamespaceID());
				}
			}
		}
		// Add order by clauses
		addOrderBy(orderByItems);
	}

	protected void processRetrievedAttributes(List<QueryItem> attributes) {
		// Counts the "?" already in the from clause, because the attribute join binds must be
		// inserted right after those. For example, with 2 such placeholders and binds [f1,f2,w1],
		// two attributes insert [n1,ns1,n2,ns2] at index 2, giving [f1,f2,n1,ns1,n2,ns2,w1].
		int bindCount = 0;
		int bindInd = 0;
		while (true) {
			bindInd = mFromClause.indexOf("?", bindInd);
			if (bindInd == -1) {
				break;
			}
			// Searching resumes one character past each match so the same "?" is not counted
			// twice.
			bindInd++;
			bindCount++;
		}
		mAttributes = attributes;
		int n = attributes.size();
		for (int i = 0; i < n; i++) {
			DBQueryItem qa = (DBQueryItem) attributes.get(i);
			String qaNS = qa.getNamespace();
			if (qaNS != null) {
				int qaNSID = qa.getNamespaceID();
				// Unresolved namespace IDs are looked up through the connection and stored on the
				// item for later use.
				if (qaNSID < 0) {
					qaNSID = ((ShreddedDBMSConnection) getStoreConnection()).getNamespaceID(qaNS);
					qa.setNamespaceID(qaNSID);
				}
			}
		}
		// setAttFromAndJoin places these binds in mAttrBinds rather than the main list so they can
		// be spliced in at the right position.
		addAttributes(attributes);
		// Put attribute value bind variables in their place
		getBindVars().addAll(bindCount, mAttrBinds);
	}

	/**
	 * Fixes the mode and seeds the fragments. Document listing selects five path columns, and
	 * component mode selects the eight columns that fetch reads.
	 */
	protected void startQuery() {
		super.startQuery();
		QueryImpl query = getQuery();
		mListDocuments = query.isListDocuments();
		mPackageSearch = query.isListPackages();
		if (mListDocuments) {
			// List documents query - only need path table for now
			// These clauses will be completed with the other from clauses if needed
			mFromClause.append("from "+ "MDS_PATHS" +' '+ "MDS_PATHS");
			addPathClauses(mJoinClause, "MDS_PATHS", getBindVars());
			mSelectClause = "select "+ "MDS_PATHS"+'.'+"PATH_FULLNAME"
				+", "+ "MDS_PATHS"+'.'+"PATH_TYPE"
				+", "+ "MDS_PATHS"+'.'+"PATH_GUID";
			// Package rows have no root element, so two empty literals pad the package select to
			// the same five columns as the main select: 3 + 2.
			mPackageSelectClause = mSelectClause + ", '', ''";
			mSelectClause += ", "+ "MDS_PATHS"+'.'+"PATH_DOC_ELEM_NSURI"
				+", "+ "MDS_PATHS"+'.'+"PATH_DOC_ELEM_NAME";
		} else {
			// Query by components - start the from clause joining components and paths
			mFromClause.append("from "+ "MDS_COMPONENTS" +' '+ "MDS_COMPONENTS" + " JOIN "+ "MDS_PATHS" +' '+ "MDS_PATHS" 
				+ " ON "+  "MDS_COMPONENTS" +'.'+"COMP_PARTITION_ID"+'='+  "MDS_PATHS" +'.'+"PATH_PARTITION_ID"
				+ " AND "+ "MDS_COMPONENTS" +'.'+"COMP_CONTENTID"+'='+  "MDS_PATHS" +'.'+"PATH_CONTENTID");
			addPathClauses(mJoinClause, "MDS_PATHS", getBindVars());
			mSelectClause = "select "
				+"PATH_FULLNAME"+ ", "+"PATH_DOC_ELEM_NSURI"+ ", "+"PATH_DOC_ELEM_NAME"+ ", "+"PATH_GUID"+ ", "
				+"NS_URI"              +", "+"COMP_LOCALNAME"+ ", "+"COMP_ID"     +", "+"COMP_SEQ";
			// A left join keeps components that have no namespace row, and their NS_URI comes back
			// null.
			setFromAndJoin("MDS_NAMESPACES","MDS_NAMESPACES");
		}
		// The main select covers only DOCUMENT rows; packages are added only through the union.
		mJoinClause.append(" AND "+ "MDS_PATHS" +'.'+"PATH_TYPE" +"='"+ "DOCUMENT"+'\'');
		startPathRestrictions(mJoinClause, getBindVars());
		// If package clauses are to be added, create the partial statement here to
		// be filled in later
		if (mPackageSearch) {
			// The package fragment keeps its own bind list because its placeholders follow every
			// placeholder of the main query in the final SQL.
			mPackageFromClause.append(" FROM "+ "MDS_PATHS"+" WHERE ");
			addPathClauses(mPackageFromClause, "MDS_PATHS", mUnionBindVariables);
			mPackageFromClause.append(" AND "+ "PATH_TYPE"
				+"='"+ "PACKAGE"+'\'');		
			startPathRestrictions(mPackageFromClause, mUnionBindVariables);
		}
	}

	/**
	 * Opens an EXISTS subquery over attributes under the given alias and returns the alias that
	 * provides ATT_LONG_VALUE. That is a new left-joined large-attribute alias when needed, and
	 * otherwise the same alias. The closing parentheses are written by
	 * processORedAttributeConditions.
	 */
	private String addAttrExists(String alias, List<AttributeCondition> conditions) {
		String alias2;
		// The large-attribute table is considered only for repository versions at or above this
		// one, and older versions never join it.
		boolean usingLongTable =
			(VersionUtils.compareVersions(mReposVer, "11.1.1.51.83") >= 0);
		alias2 = alias;
		addToWhere(" EXISTS (SELECT 'X' FROM "+ "MDS_ATTRIBUTES"+' ' +alias );
		if (usingLongTable) {
			usingLongTable = false;
			attributeLoop:
			for (AttributeCondition attCond : conditions) {
				String[] attStringVals = attCond.getAttributeStringValues();
				String attComparator = attCond.getComparator();
				Number attNumberVal = attCond.getAttributeNumberValue();
				// Numeric comparisons read only the short column.
				if (attNumberVal != null) {
					continue;
				}
				// An IN list (no comparator, several values) needs the long table only if one of
				// its values is empty. For example, ["a",""] needs it and ["a","b"] does not.
				if (attComparator == null && attStringVals != null && attStringVals.length>1) {
					for (String val : attStringVals) {
						if (val != null && val.length()==0) {
							usingLongTable = true;
							break attributeLoop;
						}
					}
					continue;
				}
				if ("SHORTLIKE".equals(attComparator) || "~SHORTLIKE".equals(attComparator)) {
					continue;
				}
				// A single equality needs only the short column when its escaped value is
				// non-empty and shorter than SHORT_ATTR_LEN. The escaped length is used because
				// that is what processAttributeOneValue compares.
				if (attStringVals != null && attStringVals.length == 1 &&
						attStringVals[0] != null && (attComparator == null || 
								attComparator.equals("=") || attComparator.equals("~="))) {
					String val = ShreddedReposAccess.addEscapeSequences(attStringVals[0], true);
					if (val.length() != 0 && val.length() < SHORT_ATTR_LEN) {
						continue;
					}
				}
				// Any other condition, including an empty equality or a range comparison, forces
				// the join for all conditions in the group.
				usingLongTable = true;
				break;
			}
		}
		if (usingLongTable) {
			alias2 = getAlias();
			addToWhere(" LEFT JOIN "+"MDS_LARGE_ATTRIBUTES"+' '+ alias2 +" ON " + alias +'.'+ "ATT_CONTENTID" +'='+
				alias2 + '.'+ "ATT_CONTENTID" +" AND "+ 
				alias +'.'+"ATT_PARTITION_ID"+'='+ alias2 + '.'+"ATT_PARTITION_ID"+" AND "+
				alias +'.'+"ATT_COMP_SEQ"+'='+ alias2 + '.'+"ATT_COMP_SEQ"+" AND "+
				alias +'.'+"ATT_SEQ"+'='+ alias2 + '.'+"ATT_SEQ"+" AND "+
				alias +'.'+"IS_LARGE"+'='+ "'Y'");
		}
		// The partition bind is added right after its "?" so the bind order stays aligned.
		addToWhere(" WHERE "+ alias +'.'+"ATT_PARTITION_ID"	+"=?");
		addBind(getPartitionId());

		// Correlation: component mode ties attributes to the current component row. Document
		// listing ties them to the element subcondition's component if there is one, and otherwise
		// to any attribute of the document.
		if (!mListDocuments) {
			addToWhere(" AND "+ alias +'.'+ "ATT_CONTENTID" +'='+ "COMP_CONTENTID" +" AND "+
				alias +'.'+"ATT_COMP_SEQ"	+'='+ "COMP_SEQ");
		} else {
			if (mElementSubconditionAlias != null) {
				addToWhere(" AND "+ alias +'.'+ "ATT_CONTENTID" +'='+ 
					mElementSubconditionAlias +'.'+"COMP_CONTENTID" +" AND "+
					alias +'.' + "ATT_COMP_SEQ"	+'='+ mElementSubconditionAlias +'.'+"COMP_SEQ");
			} else {
				addToWhere(" AND "+ alias +'.'+ "ATT_CONTENTID" +'='+ "PATH_CONTENTID");
			}
		}
		return alias2;
	}

	/**
	 * Gives each retrieved attribute a fresh alias, adds its ATT_VALUE to the select list, and
	 * left-joins it so that rows lacking the attribute still come back with a null value.
	 */
	private void addAttributes(List attributes) {
		int n = attributes.size();
		for (int i = 0; i < n; i++) {
			DBQueryItem dbi = (DBQueryItem) attributes.get(i);
			String att = dbi.getItemName();
			int attNSID = dbi.getNamespaceID();
			String aliasValue = getAlias();
			dbi.setAlias(aliasValue);
			String selectValue = aliasValue +'.'+ "ATT_VALUE";
			mSelectAttrs.append(",").append(selectValue);
			setAttFromAndJoin(aliasValue, att, attNSID);
		}
	}

	/**
	 * A dependency row matches the component whose id equals its local reference. When the local
	 * reference is null, it matches the document-level component (sequence 0) instead.
	 */
	private void addDepElemJoin(StringBuilder toStr, String depAlias, String depLocalRef) {
		toStr.append(" AND ("+ depAlias + '.'+ depLocalRef +
			'='+ "MDS_COMPONENTS" + '.'+ "COMP_ID" +
			" OR ("+ depAlias + '.'+ depLocalRef +
			" IS NULL AND "+ "MDS_COMPONENTS" + '.'+ "COMP_SEQ" +"=0))");
	}

	/**
	 * The first item starts the clause and later items are appended after a comma. For example,
	 * aliases A1 ascending and A2 descending give "ORDER BY A1.ATT_VALUE asc , A2.ATT_VALUE desc".
	 */
	private void addOrderBy(List<OrderByItem> orderByAttributes) {
		int n = orderByAttributes.size();
		for (int i = 0; i < n; i++) {
			DBOrderByAttribute dboba  = (DBOrderByAttribute) orderByAttributes.get(i);
			boolean ascending = dboba.isAscending();
			String aliasValue = dboba.getAlias();
			if (mOrderByClause.indexOf("ORDER BY") == -1) {
				mOrderByClause = "ORDER BY ";
			} else {
				mOrderByClause += " , ";
			}
			mOrderByClause += aliasValue + '.'+ "ATT_VALUE";
			if (ascending) {
				mOrderByClause += " "+ "asc";
			} else {
				mOrderByClause += " "+ "desc";
			}
		}
	}

	/**
	 * Returns whether the dependencies table still has to be joined. The session route returns
	 * false because it correlates through component ids instead. The "(" opened here is closed by
	 * processReferenceCondition.
	 */
	private boolean addReferenceFromWhere(String depDocName, String depDocGuid,
			LocalReference depLocalRef, ReferenceCondition condition) {
		addToWhere("(");
		ReferenceFromConditionImpl condImpl = (ReferenceFromConditionImpl) condition;
		if (condImpl.getChildChanged()) {
			addReferenceFromWhereSession(condImpl);
			return false;
		}
		String depAlias = "MDS_DEPENDENCIES";
		addDepFrom(depAlias, depDocName, depDocGuid, depLocalRef, condImpl);
		mDependencySources.add(DependencySource.DEP_PARENT);
		return true;
	}

	/**
	 * Chooses the local reference and role expressions from the exact set of dependency sources
	 * recorded. With both child and parent sources, DECODE picks the child or parent columns by
	 * whether the dependency's child document is the current path. Parent together with component
	 * id uses NVL to fall back to the component id. Any other set yields empty literals.
	 */
	private void addReferenceSelect() {
		String localRef;
		String roleName;
		if (mDependencySources.equals(EnumSet.of(DependencySource.DEP_PARENT))) {
			localRef = "DEP_PARENT_LOCALREF";
			roleName = "DEP_TOPARENT_ROLE";
		} else if (mDependencySources.equals(EnumSet.of(DependencySource.DEP_CHILD))) {
			localRef = "DEP_CHILD_LOCALREF";
			roleName = "DEP_TOCHILD_ROLE";
		} else if (mDependencySources.equals(EnumSet.of(DependencySource.COMP_TABLE_ID))) {
			localRef = mRefLastAlias +'.'+ "COMP_ID";
			roleName = "''";
		} else if (mDependencySources.equals(EnumSet.of(DependencySource.DEP_CHILD,
				DependencySource.DEP_PARENT))) {
			localRef = getDBPlatform().getFunctionDECODE("MDS_DEPENDENCIES.DEP_CHILD_DOCID",
				"PATH_DOCID", "DEP_CHILD_LOCALREF", "DEP_PARENT_LOCALREF");
			roleName = getDBPlatform().getFunctionDECODE(
				"MDS_DEPENDENCIES.DEP_CHILD_DOCID", "PATH_DOCID", "DEP_TOCHILD_ROLE",
				"DEP_TOPARENT_ROLE");
		} else if (mDependencySources.equals(EnumSet.of(DependencySource.DEP_PARENT,
				DependencySource.COMP_TABLE_ID))) {
			localRef = " "+ getDBPlatform().getFunctionNameNVL() +"("+ "MDS_DEPENDENCIES" +'.'+
				"DEP_PARENT_LOCALREF" +", "+ mRefLastAlias +'.'+ "COMP_ID" +")";
			roleName = "''";
		} else {
			localRef = "''";
			roleName = "''";
		}	
		// The local reference column is selected only when listing documents, which matches
		// fetchDocuments reading two extra columns and fetch reading only the role.
		if (mListDocuments) {
			mSelectClause += "," + localRef;
		}
		mSelectClause += "," + roleName;
	}

	/**
	 * Matches dependency rows whose parent name column equals the bound document name or GUID;
	 * processReferenceCondition sets only one of the two. The outer "(" is closed by
	 * processReferenceCondition, and the inner one closes after the name test.
	 */
	private void addReferenceToWhere(Condition condition, String depDocName, String depDocGuid,
			LocalReference depLocalRef) {
		ReferenceToConditionImpl condImpl = (ReferenceToConditionImpl) condition;
		addDepPartition("MDS_DEPENDENCIES");
		addToWhere("(");
		addToWhere("(MDS_DEPENDENCIES.DEP_PARENT_DOCNAME");
		if (depDocName != null) {
			addBind(depDocName);
			addToWhere("=?");
			if (depDocGuid != null)
				addToWhere(" OR MDS_DEPENDENCIES.DEP_PARENT_DOCNAME");
		}
		if (depDocGuid != null) {
			addBind(depDocGuid);
			addToWhere("=?");
		}
		addToWhere(")");
		// The local reference narrows the match to one element of the referenced document.
		if (depLocalRef != null) {
			addBind(depLocalRef.getLocalReferenceValue());
			addToWhere(" AND MDS_DEPENDENCIES.DEP_PARENT_LOCALREF = ?");
		}
		mDependencySources.add(DependencySource.DEP_CHILD);
		// The role column is chosen by the condition's direction flag, and addReferenceRoles
		// applies the role filter to it.
		addReferenceRoles(condImpl, condImpl.isToParentRole()? "DEP_TOPARENT_ROLE": "DEP_TOCHILD_ROLE",
				"MDS_DEPENDENCIES");
	}

	/**
 	* Fetches the requested number of results from the query resultset when performing this query
 	* by documents.
 	* @param arraySize Number of results to fetch
 	* @return List of results
 	*/
	private List<QueryResult> fetchDocuments(int arraySize) {
		List<QueryResult> resultSet = new ArrayList<QueryResult>();
		try {
			while ((resultSet.size() < arraySize) && (null != mResultSet)) {
				if (!mResultSet.next()) {
					close();
					return resultSet;
				}	
				// Read result set, extract data, and apply security filter
				int columnNumber = 1;
				String absDocRef = mResultSet.getString(columnNumber++);
				String docType = null;
				String guid = null;
				String localRef = null;
				String roleName = null;
				QName rootEl = null;
				Map<Predicate, List<String>> predicateMap = null;

				// Remove the sandbox information from the path
				absDocRef = removeSandboxPrefix(absDocRef);

				docType = mResultSet.getString(columnNumber++);
				guid = mResultSet.getString(columnNumber++);
				String rootNS = mResultSet.getString(columnNumber++);
				String rootName = mResultSet.getString(columnNumber++);

				if (!isAuthorized(absDocRef, docType)) {
					continue;
				}
				// Package rows carry empty root names, which can come back as empty or null, so a
				// QName is built only for a non-empty name.
				if (rootName != null && rootName.length() > 0) {
					rootEl = new QName(rootNS, rootName);	
				}
				if (mDependencyQuery) {
					localRef = mResultSet.getString(columnNumber++);
					roleName = mResultSet.getString(columnNumber++);
				}
				if (mPredicates != null && mPredicates.size() > 0) {
					predicateMap = getPredicateValues(absDocRef, mPredicates);
				}
				QueryResult queryResult = null;
				try {
					// createDocResult may throw ReferenceException or return null; in both cases
					// the row is left out of the batch.
					queryResult = createDocResult(absDocRef, localRef, docType, guid, rootEl,
							roleName , predicateMap);
				} catch (ReferenceException e) {
					continue;
				}
				if (queryResult != null) {
					resultSet.add(queryResult);
				}
			}
			return resultSet;
		} catch (SQLException se) {
			throw createException(se);
		}
	}

	/**
	 * Ties a component alias to the current path row through content id and partition.
	 */
	private String joinCompToPath(String compAlias) {
		return compAlias +'.'+ "COMP_CONTENTID" +'='+ "PATH_CONTENTID" +
		" AND "+ compAlias +'.'+ "COMP_PARTITION_ID" +'='+ "PATH_PARTITION_ID";
	}

	/**
	 * Wrapping the single condition in a list lets single and ORed attribute conditions share one
	 * code path.
	 */
	private boolean processAttributeCondition(AttributeCondition condition) {
		ArrayList<AttributeCondition> conds = new ArrayList<AttributeCondition>(1);
		conds.add(condition);
		return processORedAttributeConditions(conds);
	}

	/**
	 * Writes all conditions into one EXISTS subquery with one alias, shaped as EXISTS(... WHERE
	 * partition AND correlation AND ((c1) OR (c2))). Each condition is a name test, an optional
	 * namespace test and a value test, and a single condition gets no inner parentheses.
	 * Conditions without a name are skipped, and false means nothing was written.
	 */
	private boolean processORedAttributeConditions(ArrayList<AttributeCondition> conditions) {
		int countConditions = conditions.size();
		if (countConditions == 0)
			return false;
		String alias = null;
		String alias2 = null;
		boolean bHadFirstCondition = false;
		for (int k=0; k<countConditions; ++k) {
			AttributeCondition condition = conditions.get(k);
			String attName = condition.getAttributeName();
			// A null namespace adds no namespace test, while an empty one maps to ID 0.
			String attNamespace = condition.getNamespace(); // Empty = default namespace
			String attComparator = condition.getComparator();
			Number attNumberVal = condition.getAttributeNumberValue();
			String[] attStringVals = condition.getAttributeStringValues();
			int namespaceID = -1;
			if (attName != null) {
				if (bHadFirstCondition) {
					addToWhere(" OR ");
				} else {
					alias = getAlias();
					// addAttrExists looks at the whole list, so a single decision about joining
					// large attributes covers every ORed condition.
					alias2 = addAttrExists(alias, conditions);
					addToWhere(" AND (");
				}
				bHadFirstCondition = true;
				if (countConditions > 1) {
					addToWhere("(");
				}
				if (attNamespace != null) {
					if (attNamespace.length() == 0) {
						namespaceID = 0;
					} else {
						namespaceID = ((ShreddedDBMSConnection) getStoreConnection())
								.getNamespaceID(attNamespace);
					}
				}
				addBind(attName);
				addToWhere(alias +'.'+ "ATT_LOCALNAME" +"=?");
				if (attNamespace != null) {
					addBind(namespaceID);
					addToWhere(" AND "+ alias +'.'+ "ATT_NSID" +"=?");
				}
				// A single value with no comparator is treated as equality, while several values
				// with no comparator become an IN list.
				if ((attComparator == null) && (attStringVals != null) && (attStringVals.length == 1)) {
					attComparator = "=";
				}
				// A numeric value takes precedence over string values.
				if (attNumberVal != null) {
					processAttributeNumberValue(alias, attNumberVal, attComparator);
				} else if (attStringVals != null && attComparator != null) {
					processAttributeOneValue(alias, alias2, attStringVals[0], attComparator);
				} else if (attStringVals != null && attComparator == null) {
					processAttributeInValues(alias, alias2, attStringVals);
				}
				if (countConditions > 1) {
					addToWhere(")");
				}
			}
		}
		if (bHadFirstCondition) {
			addToWhere("))");
		}
		return bHadFirstCondition;
	}

	/**
	 * Escapes each value and binds it into an IN list. An empty value also matches rows whose
	 * short and long values are both null. For example, ["a",""] gives AND (A.ATT_VALUE IN (?,?)
	 * OR (A.ATT_VALUE IS NULL AND B.ATT_LONG_VALUE IS NULL)).
	 */
	private void processAttributeInValues(String alias, String alias2,
			String[] attStringVals) {
		addToWhere(" AND ("+ alias +'.'+ "ATT_VALUE" +" IN (");

		boolean hasEmpty = false;
		for (int i=0; i<attStringVals.length; ++i) {
			if (i > 0) {
				addToWhere(",");
			}
			String attVal = attStringVals[i];
			if (attVal.length() == 0) {
				hasEmpty = true;
			}
			attVal = ShreddedReposAccess.addEscapeSequences(attVal, true);
			addBind(attVal);
			addToWhere("?");
		}
		addToWhere(")");
		if (hasEmpty) {
			addToWhere(" OR ("+ alias +'.'+ "ATT_VALUE" +" IS NULL");
			addToWhere(" AND "+ alias2 +'.'+ "ATT_LONG_VALUE" +" IS NULL)");
		}
		addToWhere(")");
	}

	/**
	 * Converts the stored text with the platform's to-number function and compares it with the
	 * bound number, using the comparator exactly as given.
	 */
	private void processAttributeNumberValue(String alias, Number attNumberVal,
			String attComparator) {
		addBind(attNumberVal);
		addToWhere(" AND "+getDBPlatform().getFunctionToNumber(alias +'.'+ "ATT_VALUE") +
				attComparator +" ?");		
	}

	/**
	 * Where the platform stores empty strings as null, an empty value turns into null tests. "=",
	 * "~=" and "<=" need both columns null, "<>", "~<>" and ">" need either column non-null, "<"
	 * can never match, and other comparators add nothing. Otherwise the value is escaped and
	 * compared with the short column, and usually with the long column as well.
	 */
	private void processAttributeOneValue(String alias, String alias2, 
			String val, String attComparator) {
		if (val.length() == 0 && getDBPlatform().emptyIsNull()) {
			if (attComparator.equals("=") || attComparator.equals("~=") || 
					attComparator.equals("<=")) {
				addToWhere(" AND "+ alias +'.'+ "ATT_VALUE" +" IS NULL");
				addToWhere(" AND "+ alias2 +'.'+ "ATT_LONG_VALUE" +" IS NULL");
			}
			else if (attComparator.equals("<>") || attComparator.equals("~<>") || 
					attComparator.equals(">")) {
				addToWhere(" AND ("+ alias +'.'+ "ATT_VALUE" +" IS NOT NULL");
				addToWhere(" OR "+ alias2 +'.'+ "ATT_LONG_VALUE" +" IS NOT NULL)");
			}
			else if (attComparator.equals("<")) {
				addToWhere(" AND 0=1");
			}
		}
		else {
			val = ShreddedReposAccess.addEscapeSequences(val, true);
			boolean caseInsensitive = false;
			boolean shortLike = false;
			// The SHORTLIKE forms become LIKE but compare only the short column.
			if (attComparator.equals("SHORTLIKE")) {
				shortLike = true;
				attComparator = "LIKE";
			}
			else if (attComparator.equals("~SHORTLIKE")) {
				shortLike = true;
				attComparator = "~LIKE";
			}

			// A leading "~" means case-insensitive: both the column and the value are upper-cased
			// and the "~" is stripped. For example, "~=" with "ab" gives UPPER(A.ATT_VALUE) = ?
			// with "AB".
			if (attComparator.charAt(0) == '~') {
				caseInsensitive = true;
				val = val.toUpperCase();
				attComparator = attComparator.substring(1);
				addToWhere(" AND (UPPER("+ alias +'.'+ "ATT_VALUE" +") "+ attComparator +" ?");
			}
			else {
				addToWhere(" AND ("+ alias +'.'+ "ATT_VALUE" +" "+ attComparator +" ?");
			}
			if (attComparator.equals("LIKE")) {
				addToWhere(" escape '\\'");
				// The short column gets the platform-adjusted pattern, while the long column below
				// is bound with the unadjusted value.
				addBind(getDBPlatform().adjustLike(val));
				if (shortLike) {
					addToWhere(")");
					return;
				}
				if (caseInsensitive) {
					addToWhere(" OR UPPER("+ alias2+'.'+ "ATT_LONG_VALUE" +")");
				}
				else {
					addToWhere(" OR "+ alias2+'.'+ "ATT_LONG_VALUE");
				}
				addToWhere(" LIKE ? escape '\\')");
				addBind(val);
			}
			else {
				addBind(val);
				// A short equality stops at the short column, matching addAttrExists's decision
				// not to join large attributes in that case.
				if (val.length()<SHORT_ATTR_LEN && attComparator.equals("=")) {
					addToWhere(")");
					return;
				}
				String clobOperand = alias2+ '.'+ "ATT_LONG_VALUE";
				if (caseInsensitive) {
					clobOperand = "UPPER(" + clobOperand + ")";
				}
				addToWhere(" OR ");
				// Other comparators also test the long column through the platform's CLOB
				// comparison, with its own bind.
				getDBPlatform().compareCLOB(getWhereClause(), clobOperand, attComparator, "?");
				addBind(val);
				// Where empty is stored as null, a "<" comparison also accepts rows with both
				// values null.
				if (getDBPlatform().emptyIsNull() && attComparator.charAt(0) == '<') {
					addToWhere(" OR ("+ alias +'.'+ "ATT_VALUE" +" IS NULL AND "
						+ alias2 +'.'+ "ATT_LONG_VALUE" +" IS NULL)");
				}
				addToWhere(")");
			}
		}
	}

	/**
	 * Dispatches on the kind of condition and returns whether where text was written. A node with
	 * a logical operator goes to processTwoNodesCondition. Unknown condition types raise an
	 * internal error.
	 */
	private boolean processCondition2(Condition condition, String logicOpWithSibling,
			ArrayList<AttributeCondition> delayedAttrsList) {
		boolean haveCondition = false;
		String logicOp = condition.getLogical();
		if (logicOp != null) {
			return processTwoNodesCondition(condition, logicOpWithSibling,
					delayedAttrsList);
		} else if (condition.getConditionType() == Condition.ConditionType.ATTRIBUTE_CONDITION) {
			AttributeCondition ac = (AttributeCondition) condition;
			
			// Under an OR with a deferred list, attribute conditions are only collected and report
			// false. The OR node that owns the list later writes them all in one EXISTS.
			if (logicOpWithSibling != null && 
					logicOpWithSibling.compareToIgnoreCase("OR") == 0 && 
					delayedAttrsList != null) {
				delayedAttrsList.add(ac);
				haveCondition = false;
			}
			else {
				haveCondition = processAttributeCondition(ac);
			}
		} else if (condition.getConditionType() == Condition.ConditionType.MOTYPE_CONDITION) {
			MOTypeCondition tc = (MOTypeCondition) condition;
			haveCondition = processTopLevelElementCondition(tc);
		} else if (condition.getConditionType() == Condition.ConditionType.ELEMENT_CONDITION) {
			ElementCondition ec = (ElementCondition) condition;
			haveCondition = processElementCondition(ec);
		} else if (condition.getConditionType() == Condition.ConditionType.NAME_CONDITION) {
			NameConditionImpl nc = (NameConditionImpl) condition;
			haveCondition = processNameCondition(nc);
		} else if (condition.getConditionType() == Condition.ConditionType.MDX_NULL_CONDITION) {
			MDXCondition mc = (MDXCondition) condition;
			haveCondition = processMDXCondition(mc, true);	
		} else if (condition.getConditionType() == Condition.ConditionType.MDX_CONDITION) {
			MDXCondition mc = (MDXCondition) condition;
			haveCondition = processMDXCondition(mc, false);
		} else if (condition.getConditionType() == Condition.ConditionType.REFERENCE_TO_CONDITION) {
			ReferenceToCondition rtc = (ReferenceToCondition) condition;
			haveCondition = processReferenceCondition(rtc, false);
		} else if (condition.getConditionType() == Condition.ConditionType.REFERENCE_FROM_CONDITION) {
			ReferenceFromCondition rfc = (ReferenceFromCondition) condition;
			haveCondition = processReferenceCondition(rfc, true);
		} else if (condition.getConditionType() == Condition.ConditionType.TEXT_CONDITION) {
			TextCondition tc = (TextCondition) condition;
			haveCondition = processTextCondition(tc);
		} else {
			throw new MDSRuntimeException(MDSExceptionKey.INTERNAL_ERROR, new Object[0]);
		}
		return haveCondition;
	}

	/**
	 * Writes "left op right" for a binary node. When the operator matches the parent's, no
	 * parentheses are added and the parent's deferred list is shared, so a chain of ORs collects
	 * its attribute conditions up to the topmost OR. For example, (a1 OR a2) OR n, with a1 and a2
	 * attribute conditions, writes n and then OR EXISTS(... (a1) OR (a2)).
	 */
	private boolean processTwoNodesCondition(Condition condition,
			String logicOpWithSibling, ArrayList<AttributeCondition> delayedAttrsList) {
		boolean haveCondition = false;
		String logicOp = condition.getLogical();
		String actualLogicOp = logicOp;
		boolean bIsOR = (actualLogicOp.compareToIgnoreCase("OR") == 0);
		logicOp = " " + logicOp + " ";
		boolean haveCondition1 = false;
		boolean haveCondition2 = false;
		boolean haveCondition3 = false;
		StringBuilder tempPackageWhere = null;
		ArrayList<AttributeCondition> delayedAttrsList1 = null;
		boolean bOpAgreeWithParentOp = 
			(logicOpWithSibling != null && 
					actualLogicOp.compareToIgnoreCase(logicOpWithSibling) == 0);
		boolean bAddedLeftParen = false;
		if (bOpAgreeWithParentOp) {
			delayedAttrsList1 = delayedAttrsList;
		}
		else {
			addToWhere("(");
			bAddedLeftParen = true;
			if (bIsOR) {
				// Only a new OR node creates a list. AND nodes pass null, so attribute conditions
				// under them are written right away.
				delayedAttrsList1 = new ArrayList<AttributeCondition>();		
			}
		}
		// Recurse left for the first condition
		haveCondition1 = processCondition2(condition.getFirstCondition(),
				actualLogicOp, delayedAttrsList1);
		// The operator is written after the left side only if that side wrote something, and it is
		// removed again if the right side writes nothing.
		if (haveCondition1) {
			addToWhere(logicOp);
		}
		// Save package clause
		tempPackageWhere = mPackageWhereClause;
		// Clear out package where for second recursion
		mPackageWhereClause = new StringBuilder();
		// Recurse right for second condition
		haveCondition2 = processCondition2(condition.getSecondCondition(),
				actualLogicOp, delayedAttrsList1);
		if (!haveCondition2 && haveCondition1) {
			removeFromWhere(logicOp);
		}
		// Only the node that created the list flushes it; nodes that share it leave it to their
		// owner.
		if (delayedAttrsList1 != null && 
				delayedAttrsList1.size() >0 && delayedAttrsList1 != delayedAttrsList) {
			// then we are on the top OR node and need to apply
			// the possibly combined attribute conditions
			// If there is a preceding condition, add the logical operator here.
			if (haveCondition1 || haveCondition2) {
				addToWhere(logicOp);
			}
			haveCondition3 = processORedAttributeConditions(delayedAttrsList1);
			delayedAttrsList1.clear();
			delayedAttrsList1 = null;
			if (!haveCondition3 && (haveCondition1 || haveCondition2)) {
				// Take off the logicOp if no conditions added but 
				// have conditions from the two sides
				removeFromWhere(logicOp);
			}
		}
		haveCondition = (haveCondition1 || haveCondition2 || haveCondition3);
		if (bAddedLeftParen) {
			addToWhere(")");
		}
		//Flush package clauses
		if (tempPackageWhere.length() > 0) {
			if (mPackageWhereClause.length() > 0) {
				if (!bOpAgreeWithParentOp) {
					tempPackageWhere.insert(0, "(");
				}
				tempPackageWhere.append(logicOp).append(mPackageWhereClause);
				if (!bOpAgreeWithParentOp) {
					tempPackageWhere.append(")");
				}	
				mPackageWhereClause = tempPackageWhere; // With logicOp in between
			}
			else mPackageWhereClause = tempPackageWhere;
		}
		return haveCondition;
	}

	/**
	 * In document-listing mode an element condition becomes a correlated EXISTS over components.
	 * In component mode it filters the main component row. A subcondition runs with this alias
	 * stored in mElementSubconditionAlias, so its attribute and text tests refer to the same
	 * component.
	 */
	private boolean processElementCondition(ElementCondition condition) {
		String elementName = condition.getElementName();
		String elementNamespace = condition.getNamespace();
		Condition subcond = condition.getSubcondition();
		String alias = null;
		String closeSubselect = "";
		int namespaceID = -1;
		if (mListDocuments) {
			// Element query with documents - correlated subquery required
			alias = getAlias();
			addToWhere(" EXISTS (SELECT 'X' FROM " + "MDS_COMPONENTS" +' '
					+ alias + " WHERE " + joinCompToPath(alias) + " AND ");
			closeSubselect = ")";
		} else {
			// Query by components uses the component table directly
			alias = "MDS_COMPONENTS";
		}
		if (elementName != null) {
			if (elementNamespace != null) {
				if (elementNamespace.length() == 0) {
					namespaceID = 0;
				} else {
					namespaceID = ((ShreddedDBMSConnection) super.getStoreConnection())
						.getNamespaceID(elementNamespace);
				}
			}
			addBind(elementName);
			addToWhere("("+ alias +'.'+ "COMP_LOCALNAME" +"=?");
			if (elementNamespace != null) {
				addBind(namespaceID);
				addToWhere(" AND "+ alias +'.'+ "COMP_NSID" +"=?");
			}
			addToWhere(")");
		}
		if (elementName != null && subcond != null) {
			addToWhere(" AND ");
		}
		if (subcond != null) {
			mElementSubconditionAlias  = alias;
			// "AND" with no deferred list makes attribute subconditions write immediately. The
			// alias is cleared afterwards so that later conditions correlate normally.
			processCondition2(subcond, "AND", null);
			mElementSubconditionAlias  = null;
		}
		addToWhere(closeSubselect);
		return true;
	}

	/**
	 * Writes EXISTS, or NOT EXISTS for the null form, over a fresh path and component alias pair.
	 * addAssociatedPath links the inner path through the mainline and sandbox adders. The null
	 * form therefore matches documents with no non-null value for the named element. A missing
	 * predicate name writes nothing.
	 */
	private boolean processMDXCondition(MDXCondition condition, boolean isNullCondition) {
		// [NOT] EXISTS (SELECT 'x' FROM paths a, components b WHERE join(a,b)
		// AND predicate element AND value condition)
		String predicateName = condition.getPredicateName();
		String predicateNamespace = condition.getPredicateNamespace();
		String value = condition.getValue();
		boolean ignoreCase = condition.isCaseInsensitive();
		String pathTableAlias = getAlias(); // e.g. A
		String compTableAlias = getAlias(); // e.g. B
		int namespaceID = -1;
		if (predicateName == null) {
			return false;
		}
		if (predicateNamespace != null) {
			if (predicateNamespace.length() == 0) {
				namespaceID = 0;
			} else {
				namespaceID = ((ShreddedDBMSConnection) getStoreConnection())
						.getNamespaceID(predicateNamespace);
			}
		}
		if (isNullCondition) {
			addToWhere("NOT ");
		}
		addToWhere("EXISTS(SELECT 'x' FROM "+ "MDS_PATHS" + ' ' + pathTableAlias +", "+
			"MDS_COMPONENTS" +" "+ compTableAlias +" WHERE ");
		addAssociatedPath(new MdxMainlineAdder(), new MdxSandboxAdder(), pathTableAlias);
		addToWhere(" AND "+ pathTableAlias + '.' + "PATH_CONTENTID" + '='+ 
				compTableAlias + '.'+ "COMP_CONTENTID" 
				+" AND "+ pathTableAlias + '.' + "PATH_PARTITION_ID" + '='+ 
				compTableAlias + '.'+ "COMP_PARTITION_ID" );
		// Restrict to the predicate element
		if (predicateNamespace != null) {
			addBind(namespaceID);
			addToWhere(" AND "+ compTableAlias + '.' + "COMP_NSID" +"=?");
		}
		addBind(predicateName);
		addToWhere(" AND "+ compTableAlias + '.' + "COMP_LOCALNAME" +"=?");
		if (isNullCondition) {
			addToWhere(" AND "+ compTableAlias + '.'+ "COMP_VALUE" +" is not null");
		} else if (value != null) {
			addToWhere(" AND ");
			// An empty value matches a null component value; with case-insensitivity both the
			// column and the value are upper-cased.
			if (value.length() == 0) {
				// An empty value matches a null component value
				addToWhere(compTableAlias + "." +"COMP_VALUE" + " IS NULL");	
			} else {
				String closeUpper = "";
				if (ignoreCase) {
					value = value.toUpperCase();
					closeUpper = ")";
					addToWhere("UPPER(");
				}
				addBind(value);
				addToWhere(compTableAlias + '.' + "COMP_VALUE" + closeUpper + "=?");
			}
		}
		addToWhere(")");
		return true;
	}

	/**
	 * Writes one parenthesized group of path tests, opened by the first test because logicOp
	 * starts as "(". The tests are package, document name, customization namespace and excluded
	 * packages. For example, package /a, name b.xml, non-recursive, gives (PATH_FULLNAME=? AND
	 * PATH_NAME =? ) with binds "/a/b.xml" and "b.xml". Package searches copy the package and
	 * exclusion tests into the union clause with their own binds.
	 */
	private boolean processNameCondition(NameConditionImpl condition) {
		String logicOp = "(";
		boolean haveCondition = false;
		boolean includeSubPackages = condition.getRecursive();
		String documentName = condition.getDocumentName();
		String packageName = condition.getPackagePath();
		NamespaceRestriction nsr = condition.getNamespaceRestriction();
		List<String> excludedPaths = condition.getExcludedPackages();
		long docID = DOC_ID_NONE;
		boolean nontrivialPackage = false;
		// A recursive search from "/" covers everything, so no package test is written.
		if (packageName != null && 
				!(packageName.equals("/") && includeSubPackages)) {
			packageName = addSandboxPrefix(packageName);
			nontrivialPackage = true;
			// add package path to where
			if (includeSubPackages) {
				addBind(getDBPlatform().adjustLike(packageName + "/" + "%"));
				addToWhere(logicOp+" "+ "MDS_PATHS" +'.'+ "PATH_FULLNAME" +" like ? escape '\\'");
			} else {
				// Wildcard or missing document names, and package searches, filter by the
				// package's document id because no full path can be built.
				if (documentName == null || documentName.indexOf('%') > -1 || 
						documentName.indexOf('_') > -1 || mPackageSearch) {
					// Query by the owning package's document ID
					docID = ((ShreddedDBMSConnection) getStoreConnection()).getDocumentID(
							packageName, "PACKAGE");
					addBind(docID);
					addToWhere(logicOp+ "MDS_PATHS"+'.'+ "PATH_OWNER_DOCID" +"=?");
				}
				else {
					// No wildcards - the full path name can be built from the
					// package and document names
					addBind((packageName.endsWith("/") ? packageName : packageName + "/") + documentName);
					addToWhere(logicOp+ "MDS_PATHS"+'.'+ "PATH_FULLNAME" +"=?");
				}
			}
			logicOp = " AND ";
			haveCondition = true;
		}
		// A lone "%" matches every name, so no test is written for it.
		if (documentName != null && !documentName.equals("%")) {
			String comparator;
			if (documentName.indexOf('%') > -1 || documentName.indexOf('_') > -1) {
				comparator = " like ? escape '\\'";
				documentName = getDBPlatform().adjustLike(documentName);
			} else {
				comparator = " =? ";
			}
			addBind(documentName);
			addToWhere(logicOp+ "MDS_PATHS"+'.'+ "PATH_NAME" + comparator);
			logicOp = " AND ";
			haveCondition = true;
		}
		// Customization documents have /mdssys/cust/ in their path. BASE excludes them, and any
		// other restriction requires them.
		if (nsr != null) {
			addBind("%/mdssys/cust/%");
			addToWhere(logicOp+ "MDS_PATHS"+'.'+ "PATH_FULLNAME");
			if (nsr == NamespaceRestriction.BASE) {
				addToWhere(" not");
			}
			addToWhere(" like ?");		
			logicOp = " AND ";
			haveCondition = true;
		}
		// Each excluded package is a prefix match, so "/a/b" excludes "/a/b/x.xml" and also
		// "/a/bc.xml". In a sandbox pass the stored paths carry the sandbox prefix.
		if (excludedPaths != null && excludedPaths.size() != 0) {
			for (String path : excludedPaths) {
				addBind(addSandboxPrefixSlash(path) + "%");
				addToWhere(logicOp + "MDS_PATHS"+'.'+ "PATH_FULLNAME" +" not like ?");
				logicOp = " AND ";
				haveCondition = true;
			}
		}
		if (haveCondition) {
			addToWhere(")");
		}
		// Add the package name search conditions to the union fragments
		// if needed
		if (mPackageSearch) {
			// The package clause starts without a leading operator, and processTwoNodesCondition
			// joins package fragments together.
			logicOp = "";
			if (nontrivialPackage) {
				if (includeSubPackages) {
					mUnionBindVariables.add(getDBPlatform().adjustLike(packageName + "/" + "%"));
					addToPackageWhere("PATH_FULLNAME like ? escape '\\'");
					haveCondition = true;
				} else {
					mUnionBindVariables.add(docID);
					addToPackageWhere("PATH_OWNER_DOCID=?");
					haveCondition = true;
				}
				logicOp = " AND ";
			}
			if (excludedPaths != null && excludedPaths.size() != 0) {
				for (String path : excludedPaths) {
					path = addSandboxPrefixSlash(path);
					mUnionBindVariables.add(path + "%");
					addToPackageWhere(logicOp+ "MDS_PATHS"+'.'+ "PATH_FULLNAME" +" not like ?");
					logicOp = " AND ";
					haveCondition = true;
				}
			}
		}
		return haveCondition;
	}

	/**
	 * Uses the reference's GUID when present and its absolute name otherwise. Setting
	 * mDependencyQuery adds the reference columns that the fetch methods read. The closing ")"
	 * matches the "(" opened by the from or to helper.
	 */
	private boolean processReferenceCondition(ReferenceCondition condition, boolean refFrom) {
		MDSReference mdsRefFrom = condition.getReference();
		MDSGUID guid = mdsRefFrom.getMOReference().getGUID();
		String depDocName = null;
		String guidString = null;
		if (guid != null) {
			guidString = guid.toString();
		} else {
			depDocName = mdsRefFrom.getMOReference().getMOName().getAbsoluteName();
		}
		LocalReference depLocalRef = mdsRefFrom.getLocalReference();
		mDependencyQuery = true;
		boolean needDependenciesTable = true;
		if (refFrom) {
			needDependenciesTable = addReferenceFromWhere(depDocName, guidString, depLocalRef,
					condition);
		}
		else {
			addReferenceToWhere(condition, depDocName, guidString, depLocalRef);
		}
		if (needDependenciesTable) {
			setDependenciesTable(refFrom);
		}
		addToWhere(")");
		return true;
	}

	/**
	 * An empty text matches a null value or an empty CDATA section. Otherwise either the trimmed
	 * stored value equals the escaped trimmed text, or the stored value equals the text wrapped in
	 * CDATA. A correlated subquery is needed only when listing documents outside an element
	 * subcondition.
	 */
	private boolean processTextCondition(TextCondition condition) {
		boolean haveCondition = false;
		String textValue = condition.getTextValue();
		String alias = (mElementSubconditionAlias != null) ? mElementSubconditionAlias : "MDS_COMPONENTS";
		if (textValue != null) {
			if (mListDocuments && mElementSubconditionAlias == null) {
				// Text query with documents - correlated subquery required
				alias = getAlias();
				addToWhere(" EXISTS (SELECT 'X' FROM " + "MDS_COMPONENTS"	+' ' 
					+ alias + " WHERE " + joinCompToPath(alias) + " AND ");
			}
			if (textValue.length() == 0) {
				addToWhere("(" + alias +'.'+ "COMP_VALUE" + " IS NULL OR "+ 
					alias +'.'+ "COMP_VALUE" +"='"+
						"<![CDATA[" + "]]>" +"')");
			} else {
				addBind(ShreddedReposAccess.addEscapeSequences(textValue.trim(), false));
				String trimPhrase = getDBPlatform().trimWhite(alias +'.'+ "COMP_VALUE",
						DBStoreUtils.getDBMetadataStore(getMetadataStore()));
				addBind(CDATA_START + textValue + CDATA_END);
				addToWhere("(" + trimPhrase +"=?"
					+ " OR "+ alias +'.'+ "COMP_VALUE" +
					"=?)");
			}
			if (mListDocuments && mElementSubconditionAlias == null) {
				addToWhere(")");
			}
			haveCondition = true;
		}
		return haveCondition;
	}

	/**
	 * Matches a document's root element through the path row's root columns, and an empty
	 * namespace adds no namespace test. In component mode, sequence 0 limits the match to the
	 * document-level component. A null name writes nothing and returns false.
	 */
	private boolean processTopLevelElementCondition(MOTypeCondition condition) {
		String logicOp = "";
		boolean haveCondition = false;
		String elementName = condition.getElementName();
		String elementNamespace = condition.getNamespace();
		if (elementName != null) {
			if (elementNamespace != null && elementNamespace.length() > 0) {
				addBind(elementNamespace);
				addToWhere("PATH_DOC_ELEM_NSURI=?");
				logicOp = " AND ";
			}
			addBind(elementName);
			addToWhere(logicOp +"PATH_DOC_ELEM_NAME" +"=?");
			if (mListDocuments) {
				return true;
			} else {
				haveCondition = true;
				addToWhere(" AND "+ "MDS_COMPONENTS"+'.'+"COMP_SEQ"+"=0");
			}
		}
		return haveCondition;
	}

	private void addToPackageWhere(String addition) {
		mPackageWhereClause.append(addition);
	}


	/**
	 * Wraps the SQL error with the connection and connection manager and puts the current SQL text
	 * into the message.
	 */
	private MDSRuntimeException createException(SQLException se) {
		MDSIOException ioe = new MDSDBIOException(se, mConnection, mConnectionManager, false);
		String[] qryString = {getSQL()};
		return new MDSRuntimeException(ioe, MDSExceptionKey.QAPI_SQL_ERROR, qryString);
	}

	private DBMetadataStoreQuery(MetadataStore store, MetadataStoreConnection connection) {
		super(store, connection);
		mConnection = ((ShreddedDBMSConnection) connection).getOrCreateDBConnection();
		MetadataStore realStore = store;
		// A buffered store is unwrapped to reach the database store, which supplies the connection
		// manager and the repository version used by addAttrExists.
		if (realStore instanceof BufferedMetadataStore) {
			realStore = ((BufferedMetadataStore) realStore).getDelegatee();
		}
		try {
			DBMetadataStore dbStore = (DBMetadataStore) realStore;
			mConnectionManager = DBStoreUtils.getConnectionManager(dbStore.getDatabaseContext());
			mReposVer = (String) dbStore.getInternalProperty("dbrepos.version");
		} catch (MDSException e) {
			throw new MDSRuntimeException(e);
		}
	}

	/**
	 * Left-joins one attribute by content, component sequence, partition, name and namespace. Its
	 * two binds go to mAttrBinds for later splicing, and namespace IDs of 0 or less are bound as
	 * 0.
	 */
	private void setAttFromAndJoin(String alias, String att, int attNSID) {
		mFromClause.append(" LEFT JOIN "+ "MDS_ATTRIBUTES" + ' ' + alias +" ON "+
			alias   + '.'+ "ATT_CONTENTID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_CONTENTID" +" AND "+
			alias   + '.'+ "ATT_COMP_SEQ" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_SEQ" +" AND "+
			alias   + '.'+ "ATT_PARTITION_ID" +'='+ "MDS_COMPONENTS" +'.'+"COMP_PARTITION_ID"+" AND "+
			alias   + '.'+ "ATT_LOCALNAME" +"=?" + " AND "+ 
			alias   + '.'+ "ATT_NSID" +"=?"
		);
		mAttrBinds.add(att);
		mAttrBinds.add((attNSID > 0) ? attNSID: 0);
	}

	private void setFromAndJoin(String tableName, String alias) {
		// Adds nothing when "table alias" already appears in the from clause. Table names not
		// handled for the current mode add nothing either.
		if (mFromClause.indexOf(tableName + ' ' + alias) == -1) {
			if (mListDocuments) {
				if (tableName.equalsIgnoreCase("MDS_ATTRIBUTES") ) {
					mFromClause.append(" JOIN "+ tableName + ' ' + alias +" ON "+
						alias + '.'+ "ATT_CONTENTID" +'='+ "PATH_CONTENTID" +" AND "+
						alias + '.'+ "ATT_PARTITION_ID" +'='+ "PATH_PARTITION_ID");
				} else if (tableName.equalsIgnoreCase("MDS_COMPONENTS")) {
					mFromClause.append(" JOIN " + tableName + ' ' + alias
						+ " ON " + joinCompToPath(alias));
				}
			} else {
				if (tableName.equalsIgnoreCase("MDS_ATTRIBUTES") ) {
					mFromClause.append(" LEFT JOIN "+ tableName + ' ' + alias +" ON "+
						alias + '.'+ "ATT_CONTENTID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_CONTENTID" +" AND "+
						alias + '.'+ "ATT_COMP_SEQ" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_SEQ" +" AND "+
						alias + '.'+ "ATT_PARTITION_ID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_PARTITION_ID"
					);
				} else if (tableName.equalsIgnoreCase("MDS_PATHS")) {
					mFromClause.append(" JOIN "+ tableName + ' ' + alias +
						" ON "+alias + '.'+ "PATH_CONTENTID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_CONTENTID" +
						" AND "+ alias + '.'+ "PATH_PARTITION_ID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_PARTITION_ID"
					);
				} else if (tableName.equalsIgnoreCase("MDS_NAMESPACES")) {
					mFromClause.append(" LEFT JOIN "+ tableName + ' ' + alias +
						" ON "+alias + '.'+ "NS_ID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_NSID" +
						" AND "+ alias + '.'+ "NS_PARTITION_ID" +'='+ "MDS_COMPONENTS" +'.'+ "COMP_PARTITION_ID"
					);
				}
			}
		}
	}

	private void setDependenciesTable(boolean refFrom) {
		// The first reference condition starts the dependencies join. Later ones OR another join
		// condition into the same ON clause.
		if (mFromClause.indexOf("MDS_DEPENDENCIES") == -1) {
			mFromClause.append(" JOIN MDS_DEPENDENCIES ON ");
		} else {
			mFromClause.append(" OR ");
		}
		if (refFrom) {
			addDepFromPathJoin(mFromClause, "MDS_DEPENDENCIES","");
			// In component mode the dependency is also tied to the component through the local
			// reference column.
			if (!mListDocuments) {
				addDepElemJoin(mFromClause, "MDS_DEPENDENCIES", "DEP_PARENT_LOCALREF");
			}
		} else {
			addDepToPathJoin(mFromClause, "MDS_DEPENDENCIES");
			if (!mListDocuments) {
				addDepElemJoin(mFromClause, "MDS_DEPENDENCIES", "DEP_CHILD_LOCALREF");
			}	
		}
	}

	/**
	 * Appends the union binds after the main query's binds.
	 */
	private void sortOutBindVariables() {
		for (int i = 0; i < mUnionBindVariables.size(); i++) {
			addBind(mUnionBindVariables.get(i));
		}
	}

	/**
	 * Records which kinds of reference tests ran; addReferenceSelect chooses its column
	 * expressions from this set.
	 */
	private enum DependencySource {
		DEP_CHILD,
		DEP_PARENT,
		COMP_TABLE_ID
	}

	// Performance measurement trace.
	private static final MDSTimer EXECUTE_TIMER = 
		MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN_NAME, 
				EXECUTE, MDSMessageKey.PERF_EXECUTE_QUERY_DESC);

	/**
	 * Length limit under which an equality or a single value is tested only against the short
	 * attribute column.
	 */
	private static final int SHORT_ATTR_LEN = 1000;
	/**
	 * Attribute join binds kept apart until processRetrievedAttributes inserts them after the from
	 * clause's existing binds.
	 */
	private List<Object> mAttrBinds = new ArrayList<Object>();
	private List<QueryItem> mAttributes;

	private Connection mConnection;

	private ConnectionManager mConnectionManager;
	private boolean mDependencyQuery;
	private EnumSet<DependencySource> mDependencySources = 
		EnumSet.noneOf(DependencySource.class);
	/**
	 * Component alias of the element condition being processed, or null outside one.
	 */
	private String mElementSubconditionAlias;
	private StringBuilder mFromClause = new StringBuilder();

	/**
	 * Starts with " where " so path restrictions and condition text can follow with AND.
	 */
	private StringBuilder mJoinClause = new StringBuilder(" where ");
	/**
	 * Stays true until startQuery reads the query's mode.
	 */
	private boolean mListDocuments = true;
	private String mOrderByClause = "";
	private StringBuilder mPackageFromClause = new StringBuilder();
	private boolean mPackageSearch;
	private String mPackageSelectClause;
	private StringBuilder mPackageWhereClause = new StringBuilder();

	private List<Predicate> mPredicates;

	private String mRefLastAlias;

	private String mReposVer;
	private ResultSet mResultSet;
	private StringBuilder mSelectAttrs = new StringBuilder();
	private String mSelectClause;

	private PreparedStatement mStatement;

	/**
	 * Binds for the package union, kept apart until getSQL appends them.
	 */
	private List mUnionBindVariables = new Vector();

}
