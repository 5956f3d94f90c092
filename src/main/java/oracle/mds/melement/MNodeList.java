package oracle.mds.melement;

import java.util.Collections;
import java.util.List;

/**
 * The children of a read-only element.
 */
public class MNodeList {

  /**
   * Makes a list over the given nodes; the list is kept, not copied.
   * @param nodes the nodes
   */
  public MNodeList(List<MNode> nodes) {
    mNodes = Collections.unmodifiableList(nodes);
  }

  /**
   * Returns the number of nodes.
   * @return the length
   */
  public int length() {
    return mNodes.size();
  }

  /**
   * Returns the node at an index.
   * @param index the position, from 0
   * @return the node
   */
  public MNode item(int index) {
    return mNodes.get(index);
  }

  private final List<MNode> mNodes;
}
