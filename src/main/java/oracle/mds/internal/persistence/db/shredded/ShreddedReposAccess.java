package oracle.mds.internal.persistence.db.shredded;

import java.sql.Connection;

import oracle.mds.internal.persistence.db.BaseReposAccess;
import oracle.mds.internal.persistence.db.ConnectionManager;

/**
 * Access to one partition of a shredded repository through one connection.
 */
public class ShreddedReposAccess extends BaseReposAccess implements ShreddedReposConstants {

  /**
   * @param conn the connection
   * @param connMgr the manager that gave the connection
   * @param partitionID the partition's PARTITION_ID
   */
  public ShreddedReposAccess(Connection conn, ConnectionManager connMgr, int partitionID) {
    super(conn, connMgr, partitionID);
  }

  /**
   * Gives a value in the form the repository keeps it in COMP_VALUE and ATT_VALUE: XML text with
   * '&amp;', '&lt;' and '&gt;' written as entity references, and, in an attribute value, also
   * the double quote. "a<b" gives "a&amp;lt;b".
   * @param value the value as a document has it
   * @param isAttribute true for an attribute value
   * @return the stored form
   */
  public static String addEscapeSequences(String value, boolean isAttribute) {
    StringBuilder sb = null;
    int n = value.length();
    for (int i = 0; i < n; i++) {
      char c = value.charAt(i);
      String esc = null;
      if (c == '&') {
        esc = "&amp;";
      } else if (c == '<') {
        esc = "&lt;";
      } else if (c == '>') {
        esc = "&gt;";
      } else if (c == '"' && isAttribute) {
        esc = "&quot;";
      }
      if (esc != null && sb == null) {
        sb = new StringBuilder(n + 16).append(value, 0, i);
      }
      if (sb != null) {
        if (esc != null) {
          sb.append(esc);
        } else {
          sb.append(c);
        }
      }
    }
    return (sb == null) ? value : sb.toString();
  }
}
