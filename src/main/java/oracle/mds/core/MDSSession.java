package oracle.mds.core;

import java.security.AccessControlContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.mds.change.MOChange;
import oracle.mds.cust.CustClassList;
import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.cust.CustomizationUtils;
import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.internal.mopart.MOPartContentImpl;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.internal.persistence.PContextImpl;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;
import oracle.mds.versioning.VersionContext;

/**
 * A unit of work against an instance: it reads MOs, with the customization layers its
 * customization classes give and the translations of its locale laid over them.
 */
public class MDSSession {

  /** Session property: the AccessControlContext whose read permission is checked. */
  public static final String ACCESS_CONTROL_CONTEXT = "oracle.mds.accessControlContext";

  /** Session property: the VersionContext the session reads. */
  public static final String VERSION_CONTEXT = "oracle.mds.versionContext";

  MDSSession(MDSInstance mds, SessionOptions options, Map<String, Object> properties) {
    mMDS = mds;
    mOptions = options;
    Map<String, Object> props = properties == null ? new HashMap<String, Object>() :
      new HashMap<String, Object>(properties);
    mPContext = new PContextImpl((AccessControlContext) props.get(ACCESS_CONTROL_CONTEXT),
                                 (VersionContext) props.get(VERSION_CONTEXT), null);
    mPContext.setInternalProperty(MDSConstants.SERVLET_CONTEXT,
                                  options.getServletContextAsObject());
    mPContext.setInternalProperty(MDSConstants.OVERRIDE_BASE_CLASSLOADER,
                                  props.get(MDSConstants.OVERRIDE_BASE_CLASSLOADER));
    mContext = new MDSContext(mPContext, Collections.unmodifiableMap(props));
  }

  /**
   * Returns an MO: its base document with the session's customization layers, in layer order,
   * and the translation of the session's locale laid over it.
   * @param moRef the MO's reference
   * @return the MO, read-only
   * @throws MetadataNotFoundException if the MO's base document does not exist
   */
  public MetadataObject getMetadataObject(MOReference moRef) throws MetadataNotFoundException {
    Object[] base = MetadataObject.getBaseMO(mMDS, mContext, getPersistenceManager(), moRef);
    MetadataObject baseMO = (MetadataObject) base[0];
    List<InternalCustLayer> layers =
      CustomizationUtils.getCLList(getRestrictedSession(false), baseMO,
                                   getCustClassList(baseMO), getBasePDocument(baseMO));
    return MetadataObject.getReadOnlyMO(mMDS, this, baseMO, base[1], layers,
                                        mOptions.getLocale());
  }

  /**
   * Returns the customization classes that apply to an MO.
   * @param mo the MO
   * @return the classes of the instance's cust-config for the MO's name, or null
   */
  public CustClassList getCustClassList(MetadataObject mo) {
    return mMDS.getCustClassList(mo.getName());
  }

  /**
   * Returns the session's options.
   * @return the options
   */
  public SessionOptions getSessionOptions() {
    return mOptions;
  }

  /**
   * Returns the instance the session was made from.
   * @return the instance
   */
  public MDSInstance getMDSInstance() {
    return mMDS;
  }

  /**
   * Returns the session's context.
   * @return the context
   */
  public MDSContext getMDSContext() {
    return mContext;
  }

  /**
   * Returns the session's persistence context.
   * @return the persistence context
   */
  public PContext getPContext() {
    return mPContext;
  }

  /**
   * Returns the persistence manager the session reads through.
   * @return the persistence manager
   */
  public PManager getPersistenceManager() {
    return mMDS.getPersistenceManager();
  }

  /**
   * Returns the view of the session given to customization classes.
   * @param forUpdate whether the view is for an update
   * @return the restricted session
   */
  public RestrictedSession getRestrictedSession(boolean forUpdate) {
    return mRestricted;
  }

  /**
   * Returns the stored base document of an MO.
   * @param mo the MO
   * @return the document, or null when it is not read from a store
   */
  public PDocument getBasePDocument(MetadataObject mo) {
    MOPartContent moc = mo.getMOContent().getFirstBuilder().getMOPartContent(mPContext);
    return moc instanceof MOPartContentImpl ? ((MOPartContentImpl) moc).getPDocument() : null;
  }

  /**
   * Returns whether the session holds unsaved changes. Nothing changes MOs
   * through a session yet, so it holds none.
   * @return false
   */
  public boolean hasChanges() {
    return false;
  }

  /**
   * Returns the session's unsaved changes to MOs; none yet (see {@link #hasChanges}).
   * @return the changes
   */
  public Iterator<MOChange> getMOChanges() {
    return Collections.<MOChange>emptyIterator();
  }

  private final MDSInstance mMDS;
  private final SessionOptions mOptions;
  private final PContextImpl mPContext;
  private final MDSContext mContext;
  private final RestrictedSession mRestricted = new RestrictedSession(this);
}
