package oracle.mds.internal.persistence.db.shredded;

import oracle.mds.query.QueryItem;

/**
 * A retrieved attribute of a database query, with the namespace id and the table alias the SQL
 * gives it. It equals the item it was made from.
 */
public class DBQueryItem extends QueryItem {

  /**
   * @param item the retrieved item
   */
  public DBQueryItem(QueryItem item) {
    super(item.getNamespace(), item.getItemName());
  }

  /**
   * @return the NS_ID of the item's namespace, or -1 if not looked up yet
   */
  public int getNamespaceID() {
    return mNamespaceID;
  }

  /**
   * @param namespaceID the NS_ID of the item's namespace
   */
  public void setNamespaceID(int namespaceID) {
    mNamespaceID = namespaceID;
  }

  /**
   * @return the alias of the MDS_ATTRIBUTES join that gives the value, or null
   */
  public String getAlias() {
    return mAlias;
  }

  /**
   * @param alias the alias of the MDS_ATTRIBUTES join that gives the value
   */
  public void setAlias(String alias) {
    mAlias = alias;
  }

  private int mNamespaceID = -1;
  private String mAlias;
}
