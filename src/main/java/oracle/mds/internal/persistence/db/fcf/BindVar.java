package oracle.mds.internal.persistence.db.fcf;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.mds.internal.persistence.db.platform.DBPlatform;

/**
 * A class representing a bind variable.
 */
public final class BindVar {
  /**
   * The value.
   */
  private Object mVal;

  /**
   * Enumerated type representing the bind data type. Currently
   * we support String, Integer, Long and arrays.
   */
  enum BindDataType {
    StringBind, IntBind, LongBind, ArrayBind
  };

  /**
   * Enumerated type representing the bind direction.
   */
  enum BindDirection {
    BindIn, BindOut
  };

  /**
   * The data type of mVal
   */
  private BindDataType mBindDataType;

  /**
   * Current bind direction, could be either BIND_IN or BIND_OUT
   */
  private BindDirection mBindDirection;

  /**
   * sql type,
   */
  private int mSqlType;

  /**
   * true if NULL value needs be bound/returned, else false.
   */
  private boolean mIsNull;

  /**
   * type name associated with object types, arrays etc
   */
  private String mTypeName;

  /**
   * constructs an input variable with the following attributes
   * @param val - value
   * @param bindDataType - data type of val.
   * @param bindDir - bind direction of the variable.
   * @param isNull - true if null is to be bound, else false
   * @param sqlType - sqlType, used for inbinding null values, or
   * registering out values (not required for other data types)
   * @param typeName - This can be null, except for array types, object types
   * and other scenarios, where type names are required for registering
   * out parameters)
   */
  private BindVar(Object val, BindDataType bindDataType,
      BindDirection bindDir, boolean isNull, int sqlType,String typeName) {
    // All fields are set here. Output variables carry a placeholder value and a null data type,
    // and null variables carry a null value and a null data type.
    mVal = val;
    mBindDataType = bindDataType;
    mBindDirection = bindDir;
    mIsNull = isNull;
    mSqlType = sqlType;
    mTypeName = typeName;
  }

  /**
   * constructs an input variable.
   * @param val : value.
   * @param bindDataType : data type of the variable.
   */
  private BindVar(Object val, BindDataType bindDataType) {
    this(val, bindDataType, BindDirection.BindIn, false, 0, null);
  }

  /**
   * constructs an output variable.
   * @param sqlType - registers a sql type for output data.
   */
  private BindVar(int sqlType) {
    // The value is only a placeholder. bind(CallableStatement) returns after registering an output
    // variable, so neither the value nor the null data type is ever read.
    this(Integer.valueOf(0), null, BindDirection.BindOut, false, sqlType,null);
  }

  /**
   * creates an empty list used to store bind parameters.
   * @return list of bind parameters.
   */
  public static List<BindVar> createList() {
    return new ArrayList<BindVar>();
  }

  /**
   * for inbinding array arguments
   * @param val - array of object values
   * @param typeName - type name associated with the array
   * @return a bind variable.
   */
  public static BindVar getArray(Object[] val,String typeName) {
    return new BindVar(val,BindDataType.ArrayBind,BindDirection.BindIn,false,0,typeName);
  }

  /**
   * get an input variable.
   * @param val : the value.
   * @return a bind variable.
   */
  public static BindVar getString(String val) {
    return new BindVar(val, BindDataType.StringBind);
  }

  /**
   * Gets an input bind variable containing an integer.
   * @param val : the value.
   * @return a bind variable.
   */
  public static BindVar getInt(int val) {
    return new BindVar(Integer.valueOf(val), BindDataType.IntBind);
  }

  /**
   * Gets an input bind variable containing a long value.
   * @param val : the value.
   * @return bind variable containing value val.
   */
  public static BindVar getLong(long val) {
    return new BindVar(Long.valueOf(val), BindDataType.LongBind);
  }

  /**
   * Gets an output bind variable (outbind/returning scenarios)
   * Callable statements, (outbind bindings), need to register
   * the sqlType before executing the statement.
   * @see java.sql.Types class, for sql type constants.
   * @param sqlType - the sql type used to register output value.
   * @return a bind variable.
   */
  public static BindVar getOut(int sqlType) {
    return new BindVar(sqlType);
  }

  /**
   * Gets an output bind variable (outbind/returning scenarios)
   * registered with a type name, e.g. for object or array types.
   * @return BindVar
   */
  public static BindVar getOut(int sqlType,String typeName) {
    BindVar bvar = new BindVar(sqlType);
    bvar.setTypeName(typeName);
    return bvar;
  }



  private void setTypeName(String typeName) {
    mTypeName = typeName;
  }

  /**
   * @return true for an output variable
   */
  boolean isOut() {
    return mBindDirection == BindDirection.BindOut;
  }


  /**
   * Gives a null variable.
   * @return a null variable.
   */
  public static BindVar getNull(int sqlType) {
    // The data type is null. Both bind methods return on mIsNull before they reach their switch,
    // which would fail on a null type.
    return new BindVar(null, null, BindDirection.BindIn, true, sqlType,null);
  }

  /**
   * invokes the suitable set method on stmt for binding.
   * @param stmt
   * @param bindPos
   * @throws SQLException 
   */
  void bind(PreparedStatement stmt, int bindPos) throws SQLException {

    // Output variables can only be registered on a CallableStatement, so a PreparedStatement
    // accepts input variables only.
    if (mBindDirection != BindDirection.BindIn) {
      throw new RuntimeException("INTERNAL ERROR - BIND_IN required");
    }

    if (mIsNull) {
      stmt.setNull(bindPos, mSqlType);
      return;
    }

    // Array variables have no case here and reach the default. They can only be bound through
    // bind(CallableStatement), which needs the Connection to build the SQL array.
    switch (mBindDataType) {
    case StringBind:
      stmt.setString(bindPos, (String) mVal);
      break;

    case IntBind:
      stmt.setInt(bindPos, ((Integer) mVal).intValue());
      break;

    case LongBind:
      stmt.setLong(bindPos, ((Long) mVal).longValue());
      break;
    default:
      throw new RuntimeException("Illegal bind type :" + mBindDataType);
    }
  }

  /**
   * invokes the suitable set method on stmt for binding.
   * @param stmt
   * @param bindPos
   * @throws SQLException 
   */
  void bind(CallableStatement stmt, int bindPos,Connection conn) throws SQLException {

    if (mBindDirection == BindDirection.BindOut) {
      // Object and array output parameters need the type name to be registered. Plain scalar types
      // register with the sql type alone.
      if(mTypeName==null)
        stmt.registerOutParameter(bindPos,mSqlType);
      else
        stmt.registerOutParameter(bindPos, mSqlType, mTypeName);
      return;
    }

    if (mIsNull) {
      stmt.setNull(bindPos, mSqlType);
      return;
    }

    switch (mBindDataType) {
    case StringBind:
      stmt.setString(bindPos, (String) mVal);
      break;

    case IntBind:
      stmt.setInt(bindPos, ((Integer) mVal).intValue());
      break;

    case LongBind:
      stmt.setLong(bindPos, ((Long) mVal).longValue());
      break;

    case ArrayBind:
      // The array is built by the platform implementation for this connection, using mTypeName as
      // the database collection type.
      DBPlatform dbp = DBPlatform.getImplementation(conn);
      Array arrayVal = dbp.createSQLArray(mTypeName, conn, (Object[])mVal);
      stmt.setArray(bindPos, arrayVal);
      break;

    default:
      throw new RuntimeException("Illegal bind type :" + mBindDataType);
    }
  }
}
