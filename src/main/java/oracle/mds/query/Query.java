package oracle.mds.query;

/**
 * A query over the metadata repository: a condition and the number of
 * results fetched from a store at a time.
 */
public interface Query
{
  /**
   * Closes every store iterator still open on results of this query.
   */
  void close();

  /**
   * Sets the number of results fetched from a store at a time.
   * @param arraySize a positive number
   */
  void setArraySize(int arraySize);

  /**
   * Returns the number of results fetched from a store at a time.
   * @return the array size
   */
  int getArraySize();

  /**
   * Sets the condition that results must match.
   * @param condition the condition
   */
  void setCondition(Condition condition);

  /**
   * Returns the condition that results must match.
   * @return the condition
   */
  Condition getCondition();
}
