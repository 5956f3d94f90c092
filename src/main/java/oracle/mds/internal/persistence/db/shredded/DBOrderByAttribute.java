package oracle.mds.internal.persistence.db.shredded;

import oracle.mds.internal.query.OrderByItem;

/**
 * An ordering of a database query, with the namespace id and the alias of the retrieved
 * attribute whose value it orders by. It equals that attribute's {@link DBQueryItem}.
 */
public class DBOrderByAttribute extends OrderByItem {

  /**
   * @param item the ordering
   */
  public DBOrderByAttribute(OrderByItem item) {
    super(item, item.isAscending());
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

  /**
   * @return the NS_ID of the attribute's namespace, or -1 if not known yet
   */
  public int getOrderByAttributeNSID() {
    return mNamespaceID;
  }

  /**
   * @param namespaceID the NS_ID of the attribute's namespace
   */
  public void setOrderByAttributeNSID(int namespaceID) {
    mNamespaceID = namespaceID;
  }

  private int mNamespaceID = -1;
  private String mAlias;
}
