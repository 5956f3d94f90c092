/*
 * Checks that each kind of BindVar is bound correctly through StatementRunner.executeQuery and
 * executeCall, with no connection manager. The tests run against a two-row table in a fresh
 * in-memory H2 database in Oracle mode, opened before and closed after each test. Call results
 * come back as an array with one slot per bind, where only out binds are filled.
 */
package oracle.mds.internal.persistence.db.fcf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * BindVar's variables bound through the statement runner, on H2 in Oracle mode.
 */
public class StatementRunnerTest {

  private Connection mConn;

  @Before
  public void open() throws Exception {
    // Without DB_CLOSE_DELAY, the in-memory database is dropped when this only connection closes,
    // so each test starts with a fresh table.
    mConn = DriverManager.getConnection("jdbc:h2:mem:binds;MODE=Oracle", "sa", "");
    mConn.createStatement().execute("CREATE TABLE T(ID NUMBER, N NUMBER, S VARCHAR2(10))");
    // 5000000000 is beyond int range, so matching that ID checks that getLong binds a long.
    mConn.createStatement().execute("INSERT INTO T VALUES (5000000000, 3, 'a'), (1, NULL, 'b')");
  }

  @After
  public void close() throws Exception {
    mConn.close();
  }

  @Test
  public void preparedStatementBinds() throws Exception {
    List<BindVar> binds = BindVar.createList();
    binds.add(BindVar.getLong(5000000000L));
    binds.add(BindVar.getInt(3));
    binds.add(BindVar.getString("a"));
    // The row is found only if all three binds carry their values: 5000000000, 3 and 'a'.
    assertEquals("a", query("SELECT S FROM T WHERE ID = ? AND N = ? AND S = ?", binds));

    binds = BindVar.createList();
    binds.add(BindVar.getNull(Types.VARCHAR));
    // A typed null bind makes NVL return 'none'.
    assertEquals("none", query("SELECT NVL(?, 'none') FROM DUAL", binds));
  }

  /**
   * Returns the first column of the first row.
   */
  private String query(String sql, List<BindVar> binds) throws Exception {
    return StatementRunner.executeQuery(mConn, null, sql, binds, rs -> {
        rs.next();
        return rs.getString(1);
      });
  }

  @Test
  public void callableStatementBinds() throws Exception {
    List<BindVar> binds = BindVar.createList();
    // The out bind takes slot 0. The in array takes slot 1, which returns null, giving {3, null}.
    binds.add(BindVar.getOut(Types.INTEGER, "NUMBER"));
    binds.add(BindVar.getArray(new Object[] { "a", "b", "c" }, "MDS_STRING_LIST"));
    assertArrayEquals(new Object[] { 3, null },
      StatementRunner.executeCall(mConn, null, "{? = call CARDINALITY(?)}", binds));

    binds = BindVar.createList();
    binds.add(BindVar.getOut(Types.BIGINT));
    binds.add(BindVar.getInt(4));
    binds.add(BindVar.getLong(5000000000L));
    binds.add(BindVar.getString("x"));
    // 4 + 5000000000 + LENGTH('x') - 1 = 5000000004, so the out value must come back as a long.
    assertEquals(5000000004L, StatementRunner.executeCall(mConn, null,
      "{? = call CAST(? AS INT) + CAST(? AS BIGINT) + LENGTH(CAST(? AS VARCHAR2(9))) - 1}",
      binds)[0]);

    binds = BindVar.createList();
    binds.add(BindVar.getOut(Types.VARCHAR));
    binds.add(BindVar.getNull(Types.VARCHAR));
    // A null string bound in a call reaches NVL as SQL null.
    assertEquals("none",
      StatementRunner.executeCall(mConn, null, "{? = call NVL(?, 'none')}", binds)[0]);
  }
}
