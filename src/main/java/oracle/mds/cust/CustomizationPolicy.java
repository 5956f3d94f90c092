package oracle.mds.cust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The customization policies in force: names that a type definition's or an MDX entry's
 * customizationAllowedBy is matched against (the names of the customization layers).
 */
public class CustomizationPolicy {

  /**
   * Makes a policy with the given names set.
   * @param policies the policy names
   */
  public CustomizationPolicy(Collection<String> policies) {
    mPolicies = Collections.unmodifiableList(new ArrayList<String>(policies));
  }

  /**
   * Returns the policy names that are set.
   * @return the names, in the order given
   */
  public Iterator<String> getCustomizationPolicies() {
    return mPolicies.iterator();
  }

  @Override
  public String toString() {
    return mPolicies.toString();
  }

  private final List<String> mPolicies;
}
