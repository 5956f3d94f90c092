package oracle.mds.internal.cust;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.core.ExtendedMetadata;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.cust.policies.PolicyTarget;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.core.InternalMOContent;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.util.MDSTracer;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.LocalReference;

/**
 * Decides customizability by walking from the target element up to the root. At each level the
 * schema type keys are checked first, then the element's extended metadata. The first definite
 * answer wins, and a prohibition at a level wins over an allowance at that same level. With no
 * setting anywhere, the answer is false.
 */
public class BottomUpPolicyStrategy extends PolicyStrategy
{
  /**
   * Package only constructor used for creating PolicyStrategy Object
   * used to manage Policy querying / settings for the specified MO
   * & Element.
   * @param sess Specified session
   * @param imoc Specified MO
   */
  BottomUpPolicyStrategy(MDSSession sess, InternalMOContent imoc)
  {
    super(sess, imoc);
  }

  /**
   * Constructor for creating PolicyState Object used to manage Policy
   * querying / settings for the specified MO & Element.
   * @param session Specified session
   * @param mo Specified MO
   */
  public BottomUpPolicyStrategy(MDSSession session, MetadataObject mo)
  {
    super(session, mo);
  }

  /**
   * Constructor for creating PolicyState Object used to manage Policy
   * querying / settings for the specified PolicyTarget.
   * @param session Specified session
   * @param policyTarget Specified PolicyTarget
   */
  public BottomUpPolicyStrategy(MDSSession session, PolicyTarget policyTarget)
  {
    super(session, policyTarget);
  }

  /**
   * Build a list of the QualifiedNames which represent the path.
   * @param path the list of nodes indicating the path to the target node.
   * @return the list of QualifiedNames of the ancestor nodes and the target node.
   */
  private List<QualifiedName> buildQNamePath(List<ImmutableModelNode> path)
  {
    // Entries come out in the same order as path, so an index means the same node in both lists.
    List<QualifiedName> qNamePath = new ArrayList<QualifiedName>(path.size());
    for (ImmutableModelNode node : path) {
      qNamePath.add(QualifiedName.getQualifiedName(node.getNamespace(), node.getName()));
    }
    return qNamePath;
  }

  /**
   * Formats a key for trace and error text, e.g. namespace "ns" with path [a, b] gives "{ns}a/b".
   * A null key gives an empty string.
   */
  private String formatKey(XmlKey key)
  {
    if (key == null) {
      return "";
    }
    StringBuilder strb = new StringBuilder(50);
    strb.append("{").append(key.getTargetNamespace());
    List<QualifiedName> qNamePath = key.getElementQNamePath();
    String sep = "}";
    for (QualifiedName qName : qNamePath) {
      strb.append(sep).append(qName.getName());
      sep = "/";
    }
    return strb.toString();
  }

  /**
   * Checks one level and returns UNSPECIFIED so the caller moves one level up. SET_FALSE from
   * either check returns or throws at once.
   */
  private PolicyStrategy.Ternary isCustLevel(boolean throwOnProhibition,
                                             MOReference moRef,
                                             LocalReference elemRef,
                                             QualifiedName attrQName, List<ImmutableModelNode> path,
                                             List<QualifiedName> qNamePath,
                                             ImmutableModelDocument modelDoc, int curInd)
  {
    Ternary result = UNSPECIFIED;
    // Start check at the current level
    // at each iteration decrement the start of the path and check.
    // Get more specific, the XML level check should be done first.
    XmlKey key = null;
    // Keys widen leftwards and always end at curInd. For path [root, a, b] and curInd 2, the keys
    // tried are [b], [a, b], then [root, a, b], stopping early at a namespace change. key keeps
    // the last one tried for tracing.
    for (int keyStart = curInd;
         shouldCheckKey(qNamePath, keyStart, curInd);
         keyStart--) {

      key = null;
      // Check Type
      if (attrQName != null) {
        key =
            ImmutableXmlKey.createAttributeKey(qNamePath.subList(keyStart, curInd + 1), attrQName);
      } else {
        key = ImmutableXmlKey.createElementKey(qNamePath.subList(keyStart, curInd + 1));
      }

      result = isAllowed(key);
      if (result == SET_FALSE) {
        MDSTracer.IS_CUST.trace("{0} {1} {2} not customizable: type for {3}.", moRef, elemRef,
                                getFormattedAttrQName(), formatKey(key));
        if (throwOnProhibition) {
          throw new MDSRuntimeException(MDSExceptionKey.CUST_RESTRICTED_XSD,
                                        new Object[]{targetRef(moRef, elemRef, attrQName),
                                                     formatKey(key)});
        } else {
          return SET_FALSE;
        }
      } else if (result == SET_TRUE) {
        // An allowance only stops the widening. The metadata check below still runs and can veto
        // it.
        break;
      }
    }

    // Index 0 is the root, which has no local reference. The target uses the caller's reference.
    // Ancestors get theirs from the model document.
    LocalReference localRef = null;
    if (curInd == 0) {
      // the root element
      localRef = null;
    } else if (curInd == path.size() - 1) {
      // the element passed in (if a leaf element)
      localRef = elemRef;
    } else {
      // an ancestor
      ImmutableModelNode elem = path.get(curInd);
      Object[] localRefAndBrittle = modelDoc.getReferenceAndBrittleness(elem);
      localRef = (LocalReference)localRefAndBrittle[0];
    }
    ExtendedMetadata mdx = getMDX(localRef, attrQName, modelDoc);
    Ternary mdxResult = checkMDX(mdx);
    // A metadata prohibition overrides a schema allowance found above, so this test comes before
    // the allowance test. The error key depends on whether an attribute is the target.
    if (mdxResult == SET_FALSE) {
      if (attrQName == null) {
        MDSTracer.IS_CUST.trace("{0} {1} {2} not customizable: mdx for {3} ", moRef, elemRef,
                                getFormattedAttrQName(), localRef);
        if (throwOnProhibition) {
          throw new MDSRuntimeException(MDSExceptionKey.CUST_RESTRICTED_MDX,
                                        new Object[]{targetRef(moRef, elemRef, attrQName),
                                                     localRef});
        } else {
          return SET_FALSE;
        }
      } else {
        MDSTracer.IS_CUST.trace("{0} {1} {2} not customizable: mdx for attr.", moRef, elemRef,
                                attrQName);
        if (throwOnProhibition) {
          throw new MDSRuntimeException(MDSExceptionKey.CUST_RESTRICTED_MDX_ATTR,
                                        new Object[]{targetRef(moRef, elemRef, attrQName),
                                                     elemRef, attrQName});
        } else {
          return SET_FALSE;
        }
      }
    } else if (result == SET_TRUE || mdxResult == SET_TRUE) {
      // Guarded so that formatKey and the argument building are skipped when tracing is off.
      if (MDSTracer.IS_CUST.willTrace()) {
        if (result == SET_TRUE) {
          if (mdxResult == SET_TRUE) {
            MDSTracer.IS_CUST.trace("{0} {1} {2} is customizable: type {3} and mdx {4}.", moRef,
                                    elemRef, getFormattedAttrQName(), formatKey(key),
                                    localRef == null ? "/" : localRef);
          } else {
            MDSTracer.IS_CUST.trace("{0} {1} {2} is customizable: type {3}", moRef, elemRef,
                                    getFormattedAttrQName(), formatKey(key));
          }
        } else {
          MDSTracer.IS_CUST.trace("{0} {1} {2} is customizable: mdx {3}", moRef, elemRef,
                                  getFormattedAttrQName(), localRef == null ? "/" : localRef);
        }
      }
      //customizable found
      return SET_TRUE;
    }
    return UNSPECIFIED;
  }

  /**
   * Builds the reference shown in errors: the element, or the attribute on it when attrQName is
   * set. A bad attribute name becomes an unchecked exception.
   */
  private MDSReference targetRef(MOReference moRef, LocalReference elemRef, QualifiedName attrQName)
  {
    if (attrQName != null) {
      try {
        elemRef = LocalReference.createAttributeReference(elemRef, attrQName);
      } catch (InvalidReferenceException ire) {
        throw new MDSRuntimeException(ire);
      }
    }
    return MDSReference.create(moRef, elemRef);

  }

  /**
   * The single-element key is always checked. A wider key is only allowed when its first element
   * shares the current element's namespace. The first false ends the loop in isCustLevel, so
   * ancestors beyond a namespace change are never included.
   */
  private boolean shouldCheckKey(List<QualifiedName> qNamePath, int keyStart, int curInd)
  {
    // there are no more checks
    if (keyStart < 0) {
      return false;
    }

    // we always check at the startKey == curInd
    if (keyStart == curInd) {
      return true;
    }

    // there is no point checking a path that doesn't start in the target namespace
    // Keys should match where all the elements are in the same namespace
    if (!namespacesEqual(qNamePath.get(curInd).getNamespace(), qNamePath.get(keyStart).getNamespace())) {
      return false;
    }

    return true;
  }

  /**
   * Order: attribute keys on the target, then element keys from the target up to the root. The
   * first level with a definite answer decides.
   */
  @Override
  public boolean isCustomizable(boolean throwOnProhibition)
  {

    ImmutableModelDocument modelDoc = getModelDoc();
    MOReference moRef = getMORef();
    ImmutableModelNode targetElemNode = null;

    LocalReference elemRef = getElemRef();
    QualifiedName attrQName = getAttrQName();

    // A null element reference targets the document root.
    if (elemRef == null) {
      targetElemNode = modelDoc.getRootNode();
    } else {
      Traversal t = modelDoc.findNodes(elemRef);
      // An unresolvable reference is treated as a prohibition.
      if (!t.hasNext()) {
        MDSTracer.IS_CUST.trace("{0} {1} {2} not customizable: element not found.", moRef,
                                elemRef, getFormattedAttrQName());
        if (throwOnProhibition) {
          throw new MDSRuntimeException(MDSExceptionKey.CUST_RESTRICTED_REF_NOT_FOUND,
                                        new Object[]{targetRef(moRef, elemRef, attrQName)});
        } else {
          return false;
        }
      }
      // Only the first matching node is checked.
      targetElemNode = t.getNextNode();
    }

    Ternary result = UNSPECIFIED;

    // build the path - inclusive of the target element
    List<ImmutableModelNode> path = modelDoc.getAncestors(targetElemNode);
    // Adds to the list returned by getAncestors, so that list must be mutable. The target becomes
    // the last entry.
    path.add(targetElemNode);
    List<QualifiedName> qNamePath = buildQNamePath(path);

    // check the attribute level
    if (attrQName != null) {
      // Attribute keys are only checked at the target level. If they give no answer, the attribute
      // falls back to the element levels below.
      result =
          isCustLevel(throwOnProhibition, moRef, elemRef, attrQName, path, qNamePath, modelDoc,
                      path.size() - 1);
      if (result != UNSPECIFIED) {
        return result == SET_TRUE;
      }
    }

    // Iterate through the path from the target to the root.
    for (int curInd = path.size() - 1; curInd >= 0; curInd--) {
      result =
          isCustLevel(throwOnProhibition, moRef, elemRef, null, path, qNamePath, modelDoc, curInd);
      if (result != UNSPECIFIED) {
        return result == SET_TRUE;
      }
    }

    // neither allowed or prohibited - default is false
    MDSTracer.IS_CUST.trace("{0} {1} {2} not customizable: no settings", moRef, elemRef,
                            getFormattedAttrQName());

    // No allowance anywhere counts as a prohibition.
    if (throwOnProhibition) {
      throw new MDSRuntimeException(MDSExceptionKey.CUST_RESTRICTED_NO_XSD_MDX,
                                    new Object[]{targetRef(moRef, elemRef, attrQName)});
    }

    return false;
  }

}
