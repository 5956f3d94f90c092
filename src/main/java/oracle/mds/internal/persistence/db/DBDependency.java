package oracle.mds.internal.persistence.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.mds.core.MOReference;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.dependency.Dependency;
import oracle.mds.internal.persistence.db.fcf.MDSDBIOException;
import oracle.mds.internal.persistence.db.platform.DBPlatform;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;

/**
 * This class implements full database access operations 
 * with respect to dependencies tracking between documents and components.
 */
public final class DBDependency implements BaseReposConstants
{
  private DBDependency()
  {
  } // DBDependency

  // Batching support
  private final static int BATCH_EXECUTE = 30; 
    

  /**
   * Every new row is written with DEP_LOW_CN = -1.
   */
  private static final String   INSERT_DEPENDENCIES_QUERY =
    "insert into MDS_DEPENDENCIES(DEP_CHILD_DOCID,DEP_CHILD_LOCALREF,DEP_PARENT_DOCNAME,DEP_PARENT_LOCALREF,DEP_TOPARENT_ROLE,DEP_TOCHILD_ROLE,DEP_GUID_REFERENCE,DEP_PARTITION_ID,DEP_LOW_CN) values (?, ?, ?, ?, ?,?, ?, ?, -1 )";

  private static final String   INSERT_UNTYPED_DEPENDENCIES_QUERY =
    "insert into MDS_DEPENDENCIES(DEP_CHILD_DOCID,DEP_CHILD_LOCALREF,DEP_PARENT_DOCNAME,DEP_PARENT_LOCALREF,DEP_GUID_REFERENCE,DEP_PARTITION_ID,DEP_LOW_CN) values (?, ?, ?, ?, ?, ?, -1)";

  // For untyped links, the role fields will all be null. For a given child id, 
  // there is at most one untyped link to a specific <MOName, LocalRef>. So, 
  // the child id, partition id, and the null role fields is all that need 
  // to be queried when deleting untyped links for a child id
  private static final String   DELETE_UNTYPED_DEPENDENCIES_ONLY =
    "UPDATE MDS_DEPENDENCIES SET DEP_HIGH_CN=-1 WHERE DEP_CHILD_DOCID = ? AND DEP_PARTITION_ID = ? AND DEP_TOPARENT_ROLE IS NULL AND DEP_TOCHILD_ROLE IS NULL AND DEP_HIGH_CN IS NULL";

  /**
   * This method performs the dependency registration operation in the database.
   * @param childDocId Parsed document id of this document
   * @param deps Dependency list
   * @param connection Database connection to be used
   * @param connMgr ConnectionManager that provided the connection
   * @param partitionID Partition ID in use
   * @throws SQLException on database errors
   */
  public static void insertDependencies(long childDocId, List<Dependency>deps,
                                        Connection connection,
                                        ConnectionManager connMgr,
                                        int partitionID)
    throws SQLException
  {
    int size = deps.size();
    PreparedStatement pstmt = null;
    
    DBPlatform platform = null;
    if(size >= 0)
    {
      pstmt = connection.prepareStatement(INSERT_DEPENDENCIES_QUERY);
      // attempt to batch the statements being executed
      platform = DBPlatform.getImplementation(connection);
      platform.setExecuteBatch(pstmt,BATCH_EXECUTE);
    }

    try 
    {
      for (int i = 0; i < size; i++)
      {
        Dependency dep = deps.get(i);
        String childId = (dep.getChildId() == null ? null : dep.getChildId().getId());
        String parentDocName = null;
        String parentCompId;
        MOReference parentDoc = dep.getParentDocRef();
        // Each dependency must carry a parent document reference.
        MDSGUID parentGUID = dep.getParentDocRef().getGUID();
            
        // add the document name only if the GUID is not available
        if (parentGUID != null)
        {            
          // The GUID string goes into DEP_PARENT_DOCNAME in place of the name.
          parentDocName = parentGUID.toString();
        }
        else
        {
          // fall back to the absolute document name
          parentDocName = parentDoc.getMOName().getAbsoluteName();
        }
    
        parentCompId = (dep.getParentId() == null ? null : dep.getParentId().getId());
    
        String toParent = dep.getToParentRole();
        String toChild = dep.getToChildRole();
        // Stored as the single-letter flag "Y" or "N".
        String guidRef = ( dep.isGuidReference() == true ? "Y" : "N");

        pstmt.setLong(1, childDocId);

        if (childId != null)
        {
          pstmt.setString(2, childId);
        }
        else
        {
          pstmt.setNull(2, Types.VARCHAR);
        }

        pstmt.setString(3, parentDocName);

        if (parentCompId != null)
        {
          pstmt.setString(4, parentCompId);
        }
        else
        {
          pstmt.setNull(4, Types.VARCHAR);
        }

        pstmt.setString(5, toParent);

        if (toChild != null)
        {
          pstmt.setString(6, toChild);
        }
        else
        {
          pstmt.setNull(6, Types.VARCHAR);
        }
    
        pstmt.setString(7, guidRef);
        pstmt.setInt(8, partitionID);
        
        pstmt.executeUpdate();
      }
      // Nothing to send when the list is empty
      if (size > 0)
        platform.sendBatch(pstmt);
    } 
    finally
    {
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
        }
        catch (SQLException ex)
        {
          // A close failure is thrown unchecked; if the body already threw, this exception
          // replaces the first one.
          MDSDBIOException ioe = 
            new MDSDBIOException(ex,connection, connMgr, false);
          throw new MDSRuntimeException(ioe);
        }
      }
    }
  }

  /**
   * The role columns are left out, so they stay null, which is exactly what
   * DELETE_UNTYPED_DEPENDENCIES_ONLY selects on. The GUID flag is always "N", and the parent is
   * taken by name only.
   */
  public static void insertUntypedDependencies(long childDocId, List<Dependency> deps,
                                               Connection connection, 
                                               ConnectionManager connMgr,
                                               int partitionID)
    throws SQLException
  {
    PreparedStatement pstmt = connection.prepareStatement(INSERT_UNTYPED_DEPENDENCIES_QUERY);

    // attempt to batch the statements being executed
    DBPlatform platform = DBPlatform.getImplementation(connection);
    platform.setExecuteBatch(pstmt,BATCH_EXECUTE);

    try
    {
      String childId;
      String parentDocName;
      String parentCompId;
      Dependency dep;
      int size = deps.size();
      for (int i = 0; i < size; i++)
      {
        dep = deps.get(i);
        childId = (dep.getChildId() == null ? null : dep.getChildId().getId());
        parentDocName = dep.getParentDocName().getAbsoluteName();
        parentCompId = (dep.getParentId() == null ? null : dep.getParentId().getId());

        pstmt.setLong(1, childDocId);

        if (childId != null)
          pstmt.setString(2, childId);
        else
          pstmt.setNull(2, Types.VARCHAR);

        pstmt.setString(3, parentDocName);

        if (parentCompId != null)
          pstmt.setString(4, parentCompId);
        else
          pstmt.setNull(4, Types.VARCHAR);
    
        pstmt.setString(5, "N");  // guid reference
        pstmt.setInt(6, partitionID);
        
        pstmt.executeUpdate();
      }
      // Nothing to send when the list is empty
      if (size > 0)
        platform.sendBatch(pstmt);
    }
    finally
    {
      if (pstmt != null)
      {
        try
        {
          pstmt.close();
        }
        catch (SQLException ex)
        {
          MDSDBIOException ioe = 
            new MDSDBIOException(ex,connection, connMgr, false);
          throw new MDSRuntimeException(ioe);
        }
      }
    }
  }

  /**
   * Removes all untyped dependencies for a given MO. They will be translated
   * to untyped links in the repository.
   *
   * @param moName document name
   * @param access database access
   * @exception MDSIOException If there is a storage accessibility problem
   */
  public static void removeAllUntypedDependencies(MOName moName, 
                                                  BaseReposAccess access)
    throws MDSIOException
  {
    // -1 means the document is not in the repository, which is an error here.
    long docId = access.getDocumentID(moName.getAbsoluteName(), "DOCUMENT");

    // If the moName is not found, then it does not exist in the repository.
    // This is treated as an error.
    if (docId == DOC_ID_NONE)
      throw new MDSIOException(MDSExceptionKey.PM_READ_DOC_NOT_EXIST_IN_REPOS, moName);

    // The connection belongs to access and is left open here.
    Connection conn = access.getDBConnection();
    ConnectionManager connMgr = access.getConnectionManager();
    
    PreparedStatement stmt = null;

    try
    {
      stmt = conn.prepareStatement(DELETE_UNTYPED_DEPENDENCIES_ONLY);
      stmt.setLong(1, docId);
      stmt.setInt(2, access.getPartitionID());
      // Marks every untyped row of this document in this partition; matching zero rows is not an
      // error.
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new MDSDBIOException(e, conn, connMgr, false);
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          MDSIOException ioe =
            new MDSDBIOException(e, conn, connMgr, false);
          throw new MDSRuntimeException(ioe);
        }
      }
    }
  }
}
