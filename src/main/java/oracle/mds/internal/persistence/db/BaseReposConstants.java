/*
 * Gathers the shared constants of a database-backed repository: table and column names for
 * partitions, paths, transactions, dependencies, streamed documents, transaction locks, labels and
 * sandboxes, plus path operation codes, an SQL error enum, sentinel values, property keys and SQL
 * punctuation tokens. As interface fields they are implicitly public, static and final, so an
 * implementing class can use them unqualified. No state is held and no call order applies.
 */
package oracle.mds.internal.persistence.db;

public interface BaseReposConstants 
{
    /**
     * Each of the other seven tables below names its own partition-id column (PATH_PARTITION_ID,
     * TXN_PARTITION_ID, DEP_PARTITION_ID, SD_PARTITION_ID, LOCK_PARTITION_ID, LABEL_PARTITION_ID,
     * SB_PARTITION_ID), so the column name differs per table even where the role matches.
     */
    String PARTITION_TABLE = "MDS_PARTITIONS";
    String PARTITION_NAME = "PARTITION_NAME";
    String PARTITION_ID = "PARTITION_ID";
    String PARTITION_LAST_PURGE_TIME = "PARTITION_LAST_PURGE_TIME";    

    String PATH_TABLE = "MDS_PATHS";
    String PATH_NAME = "PATH_NAME";
    String PATH_FULLNAME = "PATH_FULLNAME";
    String PATH_GUID = "PATH_GUID";
    String PATH_DOCID = "PATH_DOCID";
    String PATH_CONTID = "PATH_CONTENTID";
    String PATH_OWNER = "PATH_OWNER_DOCID";
    String PATH_TYPE = "PATH_TYPE";
    String PATH_HIGH_CN = "PATH_HIGH_CN";
    String PATH_LOW_CN = "PATH_LOW_CN";
    String PATH_VERSION = "PATH_VERSION";
    String PATH_VER_COMMENT = "PATH_VER_COMMENT";
    String PATH_DOC_ELEM_NAME = "PATH_DOC_ELEM_NAME";
    String PATH_DOC_ELEM_NSURI = "PATH_DOC_ELEM_NSURI";
    String PATH_OPERATION = "PATH_OPERATION";
    String PATH_PARTITION_ID = "PATH_PARTITION_ID";
    String PATH_XML_VERSION = "PATH_XML_VERSION";
    String PATH_XML_ENCODING = "PATH_XML_ENCODING";

    String TRANSACTIONS_TABLE = "MDS_TRANSACTIONS";
    String TXN_PARTITION_ID = "TXN_PARTITION_ID";
    String TXN_CN = "TXN_CN";
    String TXN_CREATOR = "TXN_CREATOR";
    String TXN_TIME = "TXN_TIME";
    
    String PACKAGE_TYPE = "PACKAGE";
    String DOCUMENT_TYPE = "DOCUMENT";

    String DEPENDENCIES_TABLE = "MDS_DEPENDENCIES";
    String DEP_CHILD_DOCID = "DEP_CHILD_DOCID";
    String DEP_CHILD_LOCALREF = "DEP_CHILD_LOCALREF";
    String DEP_PARENT_DOCNAME = "DEP_PARENT_DOCNAME";
    String DEP_PARENT_LOCALREF = "DEP_PARENT_LOCALREF";
    String DEP_TOPARENT_ROLE = "DEP_TOPARENT_ROLE";
    String DEP_TOCHILD_ROLE = "DEP_TOCHILD_ROLE";
    String DEP_LOW_CN = "DEP_LOW_CN";
    String DEP_HIGH_CN = "DEP_HIGH_CN";
    String DEP_GUID_REFERENCE = "DEP_GUID_REFERENCE";
    String DEP_PARTITION_ID = "DEP_PARTITION_ID";
    
    String SD_TABLE = "MDS_STREAMED_DOCS";
    String SD_PARTITION_ID = "SD_PARTITION_ID";
    String SD_CONTENTID = "SD_CONTENTID";
    String SD_CONTENTS = "SD_CONTENTS";
    
    String TXN_LOCKS_TABLE = "MDS_TXN_LOCKS";
    String TXN_LOCK_CN = "LOCK_TXN_CN";
    String TXN_LOCK_PARTN_ID = "LOCK_PARTITION_ID";
    
    String LABELS_TABLE = "MDS_LABELS";
    String LBL_PARTN_ID = "LABEL_PARTITION_ID";
    String LBL_NAME = "LABEL_NAME";
    String LBL_DESCR = "LABEL_DESCR";
    String LBL_CN = "LABEL_CN";
    
    String SANDBOX_TABLE = "MDS_SANDBOXES";
    String SB_PARTITION_ID = "SB_PARTITION_ID";
    String SB_NAME = "SB_NAME";
    String SB_ML_LABEL = "SB_ML_LABEL";
    

    //Operations (for MDS_PATHS)
    int DELETE_OP = 0;
    /**
     * The four codes run 0 to 3 with no gaps, so an integer outside that range matches none of
     * them.
     */
    int CREATE_OP = 1;
    int UPDATE_OP = 2;
    int RENAME_OP = 3; 
    
    /**
     * Java assigns ordinals in declaration order, so SQLERR_GENERIC has ordinal 0; inserting or
     * reordering constants changes every later ordinal() value.
     */
    public enum MDSSqlError  
    {
       SQLERR_GENERIC,
       SQLERR_DOCUMENT_NAME_CONFLICT,
       SQLERR_GUID_CONFLICT,
       SQLERR_PACKAGE_NAME_CONFLICT,
       SQLERR_CORRUPT_SEQUENCE,
       SQLERR_CONFLICTING_CHANGE,
       SQLERR_RESOURCE_BUSY,
       SQLERR_COLUMN_WIDTH_EXCEED,
       SQLERR_RESOURCE_NOT_EXIST
     };
    
    //Transaction id to be used by InTransaction requests
    long INTXN_CN = -1;

    String ENABLE_SQL_TRACE = "oracle.mds.internal.dbstore.enableSQLTrace";  
    
    String REPOS_VER_PROP = "dbrepos.version";
    String REPOS_UPGRADE_CALLBACK_PROP = "dbrepos.upgrade.callback";

    /**
     * Shares the value -1 with INTXN_CN and VERSION_NUMBER_NONE, so a bare -1 cannot tell these
     * meanings apart without knowing which constant was intended.
     */
    long DOC_ID_NONE = -1;      // invalid document Id
    int VERSION_NUMBER_NONE = -1;      // invalid version number

    /**
     Repository version used to decide whether an upgraded repository needs to be purged.
     */
    String AUTOPURGE_UPGRADED_REPOS_VER = "11.1.1.52.76";
        
    String MDS_INTERNAL_COMMON = "mds_internal_common";
    String MDS_INTERNAL_SHREDDED = "mds_internal_shredded";
    String MDS_INTERNAL_XDB = "mds_internal_xdb";
    
    
    /** SQL TOKENS */
    String BIND_MARKER = "?";
    /**
     * These tokens concatenate into the JDBC escape form, for example OPEN_BRACKET + CALL + SPACE
     * + "pkg" + PERIOD + "proc" + OPEN_PAREN + BIND_MARKER + COMMA + BIND_MARKER + CLOSE_PAREN +
     * CLOSE_BRACKET gives {call pkg.proc(?,?)}.
     */
    String OPEN_PAREN = "(";
    String CLOSE_PAREN = ")";
    String OPEN_BRACKET = "{";
    String CLOSE_BRACKET = "}";

    String CALL = "call";
    String COMMA = ",";
    String EQUAL = "=";
    String PERIOD = ".";
    String SPACE = " ";

    int BATCH_EXECUTE = 30; 

    /**
     * Converts between seconds and milliseconds, for example 5 seconds times 1000 gives 5000 ms.
     */
    int MILLIS_PER_SEC = 1000;
}
