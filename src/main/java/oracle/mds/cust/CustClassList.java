package oracle.mds.cust;

import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of customization classes; layers are applied in this order.
 */
public class CustClassList {

  /**
   * Makes a list of the given classes, in the order given.
   * @param classes the customization classes
   */
  public CustClassList(CustomizationClass[] classes) {
    mClasses = Arrays.asList(classes.clone());
  }

  /**
   * Returns the number of classes.
   * @return the size of the list
   */
  public int size() {
    return mClasses.size();
  }

  /**
   * Returns the class at an index.
   * @param index the position, from 0
   * @return the customization class
   */
  public CustomizationClass item(int index) {
    return mClasses.get(index);
  }

  private final List<CustomizationClass> mClasses;
}
