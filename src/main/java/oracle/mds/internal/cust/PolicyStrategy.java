package oracle.mds.internal.cust;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.core.ExtendedMetadata;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.Predicate;
import oracle.mds.cust.CustomizationPolicy;
import oracle.mds.cust.policies.PolicyTarget;
import oracle.mds.internal.core.InternalMOContent;
import oracle.mds.internal.util.StringUtil;

/**
 * Base class for MDS customization strategies
 */
public abstract class PolicyStrategy extends CustomizationPolicyProviderImpl
{


  /** Qualified Name for mds:customizationAllowed */
  protected static final QualifiedName CUSTALLOWED =
      QualifiedName.getQualifiedName("http://xmlns.oracle.com/mds",
                                     "customizationAllowed");

  /** Qualified Name for mds:customizationAllowedBy */
  protected static final QualifiedName CUSTALLOWEDBY =
      QualifiedName.getQualifiedName("http://xmlns.oracle.com/mds",
                                     "customizationAllowedBy");

  /** ternary enum type */
  protected enum Ternary { UNSPECIFIED, SET_FALSE, SET_TRUE }

  /**
   * These aliases let subclasses use the Ternary values without qualifying them by the enum name.
   */
  protected static final Ternary UNSPECIFIED = Ternary.UNSPECIFIED;
  protected static final Ternary SET_TRUE = Ternary.SET_TRUE;
  protected static final Ternary SET_FALSE = Ternary.SET_FALSE;


  /**
   * <p>Constructor taking the document's InternalMOContent.</p>
   * @param sess MDSSession
   * @param imoc the document's InternalMOContent object
   */
  protected PolicyStrategy(MDSSession sess, InternalMOContent imoc)
  {
      super(sess, imoc);
  }

  /**
   * <p>Constructor taking the originating MetadataObject.</p>
   * @param session MDSSession
   * @param mo - originating MetadataObject
   */
  protected PolicyStrategy(MDSSession session, MetadataObject mo)
  {
      super(session,mo);
  }

  /**
   * <p>Constructor taking the policy owner.</p>
   * @param session MDSSession
   * @param policyTarget - policy owner
   */
  protected PolicyStrategy(MDSSession session, PolicyTarget policyTarget)
  {
     super(session, policyTarget);
  }

  /**
   * Helper method to check the customization metadata parameter of the
   * metadata extensions of the provided ExtendedMetadata object
   * @param mdx The ExtendedMetadata object
   * @return UNSPECIFIED, SET_TRUE, or SET_FALSE depending on whether
   *         there is no customization metadata and if so by which
   *         qualifier.
   */
  protected Ternary checkMDX(ExtendedMetadata mdx)
  {
    // The result stays UNSPECIFIED when mdx is null or carries neither customizationAllowed nor
    // customizationAllowedBy.
    Ternary res = UNSPECIFIED;

    if (mdx != null)
    {
      List list = mdx.getValue(Predicate.CUSTOMIZATIONALLOWED);
      int size = (list == null) ? 0 : list.size();
      if (list != null && size > 0)
      {
        // A non-empty customizationAllowed list starts the result at SET_TRUE. A
        // customizationAllowedBy list below can still turn it to SET_FALSE.
        res = SET_TRUE;
        // customizationAllowed=true is ANDed with any customizationAllowedBy
        // values to yield the final value for the element.

        for (int i = 0; i< size; i++)
        {
          // Values are trimmed and compared case-insensitively, so " TRUE " counts as true. The
          // first other value returns SET_FALSE at once, and customizationAllowedBy is then never
          // looked at.
          String value = list.get(i).toString();
          // Any value other than "true" disables customization.
          if (value != null && !value.trim().equalsIgnoreCase("true"))
            return  SET_FALSE;
        }
      }
      // An absent or empty customizationAllowedBy leaves the outcome to customizationAllowed
      // alone.
      list = mdx.getValue(Predicate.CUSTOMIZATIONALLOWEDBY);
      if (list == null || list.size()==0)
        return res;

      int len = list.size();
      // If there is List of customizationAllowedBy for an element there is
      // an implied logical OR so as soon we find one of those listed
      // present in the policy we short circuit and return.
      for (int i = 0; i < len ;i++)
      {
        String value = (String)list.get(i);
        // Each value may name several policies separated by whitespace. For example, ["a b", "c"]
        // is checked as a, b and c.
        StringTokenizer st = new StringTokenizer(value);
        while (st.hasMoreTokens())
        {
          if (isPolicySet(st.nextToken()))
          {
            return SET_TRUE;
          }
        }
      }
      // no matches for any customizationAllowedBy policy so things have
      // been disabled.
      return SET_FALSE;
    }
    // This point is reached only when mdx is null.
    return res;
  }

  /**
   * Helper method to check a policy list set against the set values
   * for a policy set.
   * @param allowedByList
   * @return true if the list is null or empty or any of its policies is set.
   */
  protected boolean checkPolicyList(List allowedByList)
  {
    // A null or empty list does not constrain anything, so it passes.
    if (allowedByList == null || allowedByList.isEmpty())
      // Not constrained by allowedByList entries so pass
      return true;

    Iterator iter = allowedByList.iterator();

    // Since allowedByList does not imply conjunction but rather disjunction
    // we short circuit the iteration if we find one of its members set
    // as a customization policy. Fail if none are set.
    while(iter.hasNext())
    {
      // Entries are matched exactly as given, with no trimming or splitting.
      String value = (String)iter.next();
      if (isPolicySet(value))
        return true;
    }
    return false;
  }

  /**
   * Checks for the customization attributes specified on a
   * metadata store element using the type manager's metadata
   * provider.
   * @param key the annotated XmlKey for which to check the policy.
   * @return UNSPECIFIED when no customization metadata is present for
   *          the element, otherwise SET_TRUE or SET_FALSE.
   */
  protected Ternary isAllowed(XmlKey key)
  {
    MetadataProvider typeMDProvider =
        getTypeManager().getMetadataProvider();
    Ternary result = UNSPECIFIED;

    // Any customizationAllowed value other than "true" (case-insensitive) returns SET_FALSE before
    // customizationAllowedBy is checked.
    Object allowed = typeMDProvider.getMetadataItem(key, CUSTALLOWED);
    if (allowed != null)
    {
      if (!allowed.toString().equalsIgnoreCase("true"))
        return  SET_FALSE;
      result = SET_TRUE;
    }

    Object allowedBy = typeMDProvider.getMetadataItem( key, CUSTALLOWEDBY);

    if (allowedBy != null)
    {
      List allowedByList = new ArrayList();
      // The customizationAllowedBy value is split on whitespace into policy names.
      StringTokenizer st = new StringTokenizer(allowedBy.toString());
      while (st.hasMoreTokens())
      {
        String nextToken = st.nextToken();
        allowedByList.add(nextToken);
      }
      // A blank customizationAllowedBy value yields no names and leaves the result as it was.
      if (allowedByList.isEmpty())
        return result;

      // Once customizationAllowedBy names at least one policy, having no policy object or no
      // policies set at all disables customization.
      CustomizationPolicy policy = getCustPolicy();
      if (policy == null ||
          !policy.getCustomizationPolicies().hasNext())
        return SET_FALSE;

      // One matching policy name is enough to allow customization. For example, names [a, b] with
      // policies {b} give SET_TRUE.
      if (!checkPolicyList(allowedByList))
        return SET_FALSE;
      else
        result = SET_TRUE;

    }
    return result;
  }

  /**
   * Helper method to determine if a specific policy name is present
   * as a policy
   * @param policy
   * @return true if present else false
   */
  protected boolean isPolicySet(String policy)
  {
    // This is an exact, case-sensitive match against each policy name currently set.
    if (getCustPolicy() == null)
      return false;
    Iterator<String> policies = getCustPolicy().getCustomizationPolicies();
    while (policies.hasNext())
    {
      String policyValue = policies.next();
      if (policyValue.equals(policy))
        return true;
    }
    return false;
  }

  /**
   * Compares two namespaces, treating null and the empty string as the
   * same absent namespace. An absent namespace vs some namespace always
   * returns false.
   * @param ns1
   * @param ns2
   * @return true if namespaces match
   */
  protected boolean namespacesEqual(String ns1, String ns2)
  {
    boolean ns1IsEmpty = StringUtil.isEmptyOrNull(ns1);
    boolean ns2IsEmpty = StringUtil.isEmptyOrNull(ns2);
    if (ns1IsEmpty)
      return ns2IsEmpty;
    if (ns2IsEmpty)
      return false;
    return ns1.equals(ns2);
  }

}
