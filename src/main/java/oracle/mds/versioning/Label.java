package oracle.mds.versioning;

/**
 * A named version of the documents of a store.
 */
public class Label {

  /**
   * Makes a label.
   * @param name the label's name
   */
  public Label(String name) {
    mName = name;
  }

  /**
   * Returns the label's name.
   * @return the name
   */
  public String getName() {
    return mName;
  }

  private final String mName;
}
