package example;

import oracle.mds.core.MetadataObject;
import oracle.mds.core.RestrictedSession;
import oracle.mds.cust.CustomizationClass;

/**
 * The example's customization class: one layer, "site", whose value is "acme" for every MO.
 */
public class SiteCC extends CustomizationClass {

  /** {@inheritDoc} */
  public String[] getValue(RestrictedSession sess, MetadataObject mo) {
    return new String[] { "acme" };
  }

  /** {@inheritDoc} */
  public String getName() {
    return "site";
  }
}
