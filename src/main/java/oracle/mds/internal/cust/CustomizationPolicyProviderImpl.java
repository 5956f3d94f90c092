package oracle.mds.internal.cust;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.ExtendedMetadata;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.cust.CustClassList;
import oracle.mds.cust.CustomizationPolicy;
import oracle.mds.cust.policies.PolicyTarget;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.core.InternalMOContent;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.model.dom.DOMModelDocument;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.LocalReference;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;

/**
 * Answers whether an element of an MO, or an attribute of it, may be customized. It gives its
 * strategies the MO's content as a model document, the type definitions, the MO's extended
 * metadata and the policies in force: the layer names of the customization classes that the
 * session's instance applies to the MO.
 */
public abstract class CustomizationPolicyProviderImpl
{
  /**
   * Constructor for the top element of an MO's content.
   * @param sess the session
   * @param imoc the MO's content
   */
  protected CustomizationPolicyProviderImpl(MDSSession sess, InternalMOContent imoc)
  {
    mSession = sess;
    mContent = imoc;
    mMO = null;
    mElemRef = null;
    mAttrQName = null;
  }

  /**
   * Constructor for the top element of an MO.
   * @param session the session
   * @param mo the MO
   */
  protected CustomizationPolicyProviderImpl(MDSSession session, MetadataObject mo)
  {
    this(session, new PolicyTarget(mo, null, null));
  }

  /**
   * Constructor for an element, or an attribute of it, of an MO.
   * @param session the session
   * @param policyTarget the element or attribute
   */
  protected CustomizationPolicyProviderImpl(MDSSession session, PolicyTarget policyTarget)
  {
    mSession = session;
    mContent = null;
    mMO = policyTarget.getMetadataObject();
    mElemRef = policyTarget.getElementReference();
    mAttrQName = policyTarget.getAttributeQName();
  }

  /**
   * Answers whether the target may be customized.
   * @param throwOnProhibition whether a prohibition throws rather than gives false
   * @return true when the target may be customized
   * @throws MDSRuntimeException with the key of the prohibition, when throwOnProhibition is set
   */
  public abstract boolean isCustomizable(boolean throwOnProhibition);

  /**
   * Returns the type definitions of the session's instance.
   * @return the type manager
   */
  public TypeManager getTypeManager()
  {
    return mSession.getMDSInstance().getTypeManager();
  }

  /**
   * Returns the policies in force for the MO: the layer names of the customization classes that
   * the instance applies to it.
   * @return the policies, or null when no customization class applies to the MO
   */
  public CustomizationPolicy getCustPolicy()
  {
    CustClassList ccl = mSession.getMDSInstance().getCustClassList(getMORef().getName());
    if (ccl == null)
      return null;
    List<String> names = new ArrayList<String>(ccl.size());
    for (int i = 0; i < ccl.size(); i++)
      names.add(ccl.item(i).getName());
    return new CustomizationPolicy(names);
  }

  /**
   * Returns the model of a copy of the MO's content, made on first use.
   * @return the model document
   */
  public synchronized ImmutableModelDocument getModelDoc()
  {
    if (mModelDoc == null)
    {
      Document doc = (mMO != null) ? mMO.getDocument() : (Document)mContent.getDocument(false);
      mModelDoc = new DOMModelDocument(doc, MDSReference.create(getMORef(), null),
                                       getTypeManager(), null);
    }
    return mModelDoc;
  }

  /**
   * @return the reference of the MO
   */
  public MOReference getMORef()
  {
    return (mMO != null) ? mMO.getReference() : mContent.getMOReference();
  }

  /**
   * @return the local reference of the target element, or null for the top element
   */
  public LocalReference getElemRef()
  {
    return mElemRef;
  }

  /**
   * @return the name of the target attribute, or null when the target is the element
   */
  public QualifiedName getAttrQName()
  {
    return mAttrQName;
  }

  /**
   * @return the target attribute's name for traces, "@{ns}name", or "" when there is none
   */
  public String getFormattedAttrQName()
  {
    return (mAttrQName == null) ? "" : "@" + mAttrQName;
  }

  /**
   * Returns the extended metadata of an element, or of an attribute of it: the MDX entry whose
   * reference is the element's (an element named by a location path is looked up in the model
   * document and takes the reference the model gives it), or that reference followed by
   * "/@name" for an attribute ("@name" on the top element).
   * @param localRef the element's local reference, or null for the top element
   * @param attrQName the attribute's name, or null for the element
   * @param modelDoc the model document the reference is resolved in
   * @return the extended metadata, or null when there is none
   */
  protected ExtendedMetadata getMDX(LocalReference localRef, QualifiedName attrQName,
                                    ImmutableModelDocument modelDoc)
  {
    LocalReference ref = localRef;
    if (ref != null && ref.getLocalReferenceType() != LocalReference.ID)
    {
      Traversal t = modelDoc.findNodes(ref);
      if (t.hasNext())
        ref = (LocalReference)modelDoc.getReferenceAndBrittleness(t.getNextNode())[0];
    }
    if (attrQName != null)
    {
      try
      {
        ref = LocalReference.createAttributeReference(ref, attrQName);
      }
      catch (InvalidReferenceException ire)
      {
        throw new MDSRuntimeException(ire);
      }
    }
    return (mMO != null) ? mMO.getExtendedMetadata(ref, null) :
      mContent.getExtendedMetadata(ref, null);
  }

  private final MDSSession mSession;
  private final InternalMOContent mContent;
  private final MetadataObject mMO;
  private final LocalReference mElemRef;
  private final QualifiedName mAttrQName;
  private ImmutableModelDocument mModelDoc;
}
