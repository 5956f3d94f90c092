package oracle.mds.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.xml.bind.Element;
import javax.xml.namespace.QName;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.config.FileTypeManager;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.MDSProperties;
import oracle.mds.internal.cache.BaseMOKey;
import oracle.mds.internal.cache.CacheKey;
import oracle.mds.internal.cache.LayeredCache;
import oracle.mds.internal.cache.LookupKey;
import oracle.mds.internal.cache.ValueProvider;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.internal.melement.MDocument;
import oracle.mds.internal.model.BaseDocBuilder;
import oracle.mds.internal.model.ContentModelBuilder;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.internal.model.CustDocBuilder;
import oracle.mds.internal.model.CustTransContentBuilder;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.MOPartContentProxy;
import oracle.mds.internal.model.TipCustDocBuilder;
import oracle.mds.internal.model.TranslationDocBuilder;
import oracle.mds.internal.mopart.MOPartContentImpl;
import oracle.mds.internal.mopart.MOPartImpl;
import oracle.mds.internal.persistence.PContextImpl;
import oracle.mds.internal.sandbox.SandboxVersionContext;
import oracle.mds.internal.security.PermissionHelper;
import oracle.mds.internal.type.ChainedMOTypeFinder;
import oracle.mds.internal.type.MOTypeFinder;
import oracle.mds.internal.util.JaxbHelper;
import oracle.mds.internal.util.MDSCounter;
import oracle.mds.internal.util.MDSDebugLogLevel;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.internal.validation.ValidationErrorHandlerImpl;
import oracle.mds.melement.MElement;
import oracle.mds.melement.MElementBase;
import oracle.mds.melement.MNode;
import oracle.mds.melement.MNodeList;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.MOName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;
import oracle.mds.resource.MDSMessageKey;
import oracle.mds.type.TypeManager;
import oracle.mds.versioning.VersionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** A representation of a piece of XML-based metadata artifact, such as 
 * <em>jpx</em>, <em>jsff</em>, etc.
 * <p>
 * This class represents a Document Metadata object (Metadata object that is an 
 * XML Document).
 * A MetadataObject is an immutable base/customized metadata content
 * of a MetadataReference, represented in the XML/DOM Document format.
 *
 * @see MetadataReference
 * @see MetadataObjectReference
 */
public class MetadataObject extends MDSObject {

  /**
   * Returns the top element of the MetadataObject as a JAXB Bean.
   * <p>Calling this API for non-bean based MetadataObjects
   *   will result in a MDSRuntimeException(MDSExceptionKey.BEAN_NOT_BEAN_MO).
   *
   * @return the top element of the MetadataObject as a JAXB Bean
   */
  public Element getBean() {
    throw new MDSRuntimeException(MDSExceptionKey.BEAN_NOT_BEAN_MO,
                                  new Object[]{getReference().toString()});
  }

  /**
   * Returns a JAXB bean from the jpx at the specified localRef.
   * <p>Calling this API for non-bean based MetadataObjects
   *   will result in a MDSRuntimeException(MDSExceptionKey.BEAN_NOT_BEAN_MO).
   * @param parentElem the parent element of the element being looked for
   * @param localRef the LocalReference of the bean to return,
   *          in the string format, as described in 
   * {@link oracle.mds.naming.LocalReference
   *        oracle.mds.naming.LocalReference}.
   * @return a JAXB bean that corresponds to the local element under parentElem
   *           or null if parentElem is null or the corresponding local element
   *           is not found under parentElem
   */
  public Element getBean(Element parentElem, String localRef) {
    throw new MDSRuntimeException(MDSExceptionKey.BEAN_NOT_BEAN_MO,
                                  new Object[]{getReference().toString()});
  }

  /** Returns the MetadataObject content in the DOM {@link Document
   * org.w3c.dom.Document} format.
   *
   * @return the metadata document content in the {@link Document
   * org.w3c.dom.Document} format
   */
  public Document getDocument() {
    return getDocument(false);
  }

  /** Returns a clone of the immutable MetadataObject content in the DOM 
   * {@link Document
   * org.w3c.dom.Document} format.
   * @param includeCustomizationLayerInfo - specifies whether the returned
   *  document should have customization layer information
   * @return the metadata document content in the {@link Document
   * org.w3c.dom.Document} format
   */
  public Document getDocument(boolean includeCustomizationLayerInfo) {
      MDSTimer getDocumentTimer = getGetDocumentMOContentTimer();
      try {
          getDocumentTimer.start();
          Document doc =
              (Document) getContentWithRetry(ContentType.DOM, includeCustomizationLayerInfo);
          // The timer is stopped only on success. cleanup in the finally block also runs when
          // content retrieval throws.
          getDocumentTimer.stop();
          return doc;
      }
      finally {
          getDocumentTimer.cleanup();
      }
  }

  /** Returns the {@link ExtendedMetadata
   *  oracle.mds.core.ExtendedMetadata} merged using the
   * specified LocalReference map. To build the actual
   * {@link ExtendedMetadata
   *  oracle.mds.core.ExtendedMetadata},
   * all of the available {@link
   * ExtendedMetadataSource}s that are stored in the
   * {@link Document org.w3c.dom.Document}
   * and augmented by the local reference map contained in the documentName,
   * are merged together. If no local reference is specified then the complete
   * reference map defined in the extended metadata documents is used.
   *
   * @param localRef Local reference of the {@link ExtendedMetadata
   * oracle.mds.core.ExtendedMetadata} to retrieve.
   *
   * @return a merged {@link ExtendedMetadata
   * oracle.mds.core.ExtendedMetadata} The result is
   * <code>null</code> when no {@link ExtendedMetadata
   * oracle.mds.core.ExtendedMetadata} is found.
   * <p>If the localRef is not the local reference of an extended metadata,
   * <code>null</code> will be returned
   */
  public synchronized ExtendedMetadata getExtendedMetadata(LocalReference localRef) {
    return getExtendedMetadata(localRef, null);
  }

  /** Returns the {@link ExtendedMetadata
   *  oracle.mds.core.ExtendedMetadata} merged using the
   * specified LocalReference map, if available. To build the actual
   * {@link ExtendedMetadata
   *  oracle.mds.core.ExtendedMetadata},
   * all of the available {@link
   * ExtendedMetadataSource}s that are stored in the
   * {@link Document org.w3c.dom.Document}
   * and augmented by the local reference map contained in the documentName,
   * are merged together. If no local reference is specified then the complete
   * reference map defined in the extended metadata documents is used.
   *
   * @param localRef Local reference of ExtendedMetadata to retrieve.
   * @param attrQName A {@link QName} that specifies the 
   *                  "extended metadata" attribute to return. Pass 
   *                  null to return all "extended metadata" attributes.
   * @return an {@link ExtendedMetadata oracle.mds.core.ExtendedMetadata}.
   *         The result is <code>null</code> when unable to build
   *         {@link ExtendedMetadata
   *         oracle.mds.core.ExtendedMetadata}
   *         or the <b>attrQName</b> attribute is not found.
   *         <p>If the localRef is not the local reference of an extended metadata,
   *         <code>null</code> will be returned
   */
  public synchronized ExtendedMetadata getExtendedMetadata(LocalReference localRef,
                                                           QualifiedName attrQName) {
    ExtendedMetadata mdx = getMOContent().getExtendedMetadata(localRef, attrQName);
    return mdx;
  }

  /** Returns the {@link ExtendedMetadata
   *  oracle.mds.core.ExtendedMetadata} merged using the
   * specified LocalReference map, if available. To build the actual
   * {@link ExtendedMetadata
   * oracle.mds.core.ExtendedMetadata},
   * all of the available {@link
   * ExtendedMetadataSource}s that are stored in the
   * {@link Document org.w3c.dom.Document}
   * and augmented by the local reference map contained in the documentName,
   * are merged together. If no local reference is specified then the complete
   * reference map defined in the extended metadata documents is used.
   * 
   * This method retrieves the top level extended metadata element.
   *
   * @param attrQName A {@link QName} that specifies the 
   *                  "extended metadata" attribute to return. Pass
   *                  null to return all "extended metadata" attributes.
   *
   * @return an {@link ExtendedMetadata oracle.mds.core.ExtendedMetadata}.
   *         The result is <code>null</code> when unable to build
   *         {@link ExtendedMetadata
   *         oracle.mds.core.ExtendedMetadata}
   *         or the <b>attrQName</b> attribute is not found
   */
  public synchronized ExtendedMetadata getExtendedMetadata(QualifiedName attrQName) {
    // A null local reference selects the top-level extended metadata.
    ExtendedMetadata mdx = getMOContent().getExtendedMetadata(null, attrQName);
    return mdx;
  }

  /** Retrieves the top element of the MetadataObject content as an MElement form
   * for Read Only efficiency.
   * @return the top element of the MetadataObject as an MElement
   */
  public MElement getMElement() {
      MDSTimer getMElementTimer = getGetMElementTimer();
      try {
          getMElementTimer.start();
          MElement elem = null;
          MDocument doc = (MDocument) getContentWithRetry(ContentType.MELEM, false);
          // A null document yields a null element rather than an exception.
          if (doc != null)
              elem = doc.getTopElement();
          getMElementTimer.stop();
          return elem;
      }
      finally {
          getMElementTimer.cleanup();
      }
  }

  /** Retrieves the MElement of the MetadataObject at the given localReference 
   * for Read Only efficiency.
   * @param parentElem the parent element of the element that should be returned
   *                   (could be null)
   * @param localRef the LocalReference of the top element to return
   * @return an MElement that corresponds to parentElem/localref.
   *         null if parentElem is null or localRef URI element is not found
   * @see oracle.mds.melement.MElement
   * @see #getBean(Element parentElem, String localRef)
   */
  public MElement getMElement(MElement parentElem, String localRef) {

      MDSTimer getMElementTimer = getGetMElementTimer();
      try {
          getMElementTimer.start();
          MElement elem = (MElement) getMElementBase(parentElem, localRef, ContentType.MELEM);
          getMElementTimer.stop();
          return elem;
      }
      finally {
          getMElementTimer.cleanup();
      }

  }

  /** Returns the MetadataObject's key.
   *
   * @return an MOKey of the MetadataObject
   */
  public MOKey getMOKey() {
    return getMOContent().getMOKey(mTypeQName);
  }

  /** Return a list of the MOParts contained within this MO.
   * <p>
   * MOParts are the representation of the underlying documents
   * consisting of a MO (e.g., the base document, uidoc, etc.).
   *
   * @return An immutable list of MOParts.  This will 
   * always return at least one MOPart.
   */
  @Override
  public List<MOPart> getParts() {
    return Collections.unmodifiableList(getMOContent().getParts(false));
  }

  /** Return a list of the requested MOParts contained within this MO.
   *
   * @return An immutable list of the requested MOParts.
   */
  @Override
  public List<MOPart> getRequestedParts() {
    return Collections.unmodifiableList(getMOContent().getParts(true));
  }

  /** Returns the TypeDef associated with this MetadataObject's top element.
   *
   * @return a Type Definition associated with the top element name
   */
  public ElementDef getTypeDef() {
    QName typeQName = getTypeName();
    if (typeQName != null) {

      TypeManager typeManager = getMDSInstance().getTypeManager();
      return
          typeManager.getElementDef(typeQName.getNamespaceURI(),
                                    typeQName.getLocalPart());
    } else {
      return null;
    }
  }

  /** Returns the type of this MetadataObject.
   * <p>
   * This method returns a QName of the XML element type of this MO.
   * <ul>
   * <li>If this MO does not content a DOM document
   * <code>getTypeName()</code> will return <code>null</code>. 
   * <li> Otherwise if this MO contains a "tagged" root element, 
   * <code>getTypeName()</code> will return a QName of the "Tag".
   * <li> Else <code>getTypeName()</code> will return a
   * QName of the root node of the MO XML document.
   * </ul>
   *
   * @return An QName of the MO Type, <code>null</code> if unable to find
   * the type
   */
  public QName getTypeName() {
    getTypeInfo();
    return mTypeQName;
  }

  /** Returns a hash code for this MetadataObject.
   * @return a hash code of this MetadataObject
   */
  @Override
  public int hashCode() {
    // Based on the name only, so a base MO and its customized variants with the same name share a
    // hash code.
    return getName().hashCode();
  }

  /** Returns true if this MetadataObject is mutable/updateable,
   * false otherwise.
   *
   * @return true if this MetadataObject is mutable, false otherwise
   */
  @Override
  public boolean isMutable() {
   return getMOContent().isMutable();
  }

  /**
   * Returns true if this MetadataObject is new and has not yet been 
   * saved to the repository.
   * <p>
   * Only a mutable MetadataObject can be new.
   *  
   * @return true if this MetadataObject is new, false otherwise
   */
  @Override
  public boolean isNew() {
    boolean ret = false;
      if (isMutable()) {
        // The cast relies on mutable content always being an UpdateableMOContent.
        UpdateableMOContent mut = (UpdateableMOContent) getMOContent();
        ret = mut.isNew();
      }
    return ret;
  }

  /**
   * Returns true if this MetadataObject was updated within the scope of
   * a MetadataSession.
   * <p>
   * A MetadataObject is considered "updated" if it is mutable, in update
   * mode and its content is dirty.
   *
   * @return true if this MetadataObject was updated, false otherwise
   */
  @Override
  public boolean isUpdated() {
    boolean ret = false;
    if (isMutable()) {
      UpdateableMOContent moc = (UpdateableMOContent) getMOContent();
      if (moc.isUpdateMode() && moc.isDirty()) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Returns lastModified date of the persisted MO Content in millis.
   * 
   * @param clearStaleCachedData True if stale cached data should be cleared
   * @param aggressiveCheck True if an aggressive staleness check is done
   * @return Last modified date of the MO content in millis.
   * @see #isStale()
   */
  @Override
  public long lastModified(boolean clearStaleCachedData,
                           boolean aggressiveCheck) {

    LastModifiedStatus lms =
        getMOContent().getIsStaleLastModified(clearStaleCachedData,
                                              aggressiveCheck, true,
                                              false);
    return lms.getLastModified();
  }

  /**
   * Returns if the MO Content was persisted in the repository is
   * stale comparing to its cached content.
   * 
   * @return true if the MO Content is stale
   * @see #lastModified(boolean, boolean)
   */
  @Override
  public boolean isStale() {
    boolean stale =
        getMOContent().getIsStaleLastModified(true, true, false, false).isStale();
    return stale;
  }

  /** Returns the name of this MetadataObject, followed by the string
   * representation of its content when that is not empty.
   *
   * @return the MetadataObject in a string representation
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer(getName());
    String custTransString = getMOContent().toString();
     // The ":" separator is added only when the content string is non-empty.
     if (custTransString != null && custTransString.length() > 0) {
      buff.append(":");
      buff.append(custTransString);
    }
    return buff.toString();
  }

  /**
   * Force the MO to be validated based on a non-explicit references.
   * <p>
   * Typically a MO is validated implicitly if the any of the following
   * methods are called: {@link MetadataObject#getDocument},
   *  {@link MetadataObject#getBean}, or 
   * {@link MetadataObject#getMElement}.
   * <p>This method will perform the desired validation and explicitly 
   * return any validation failures.
   * The caller can decide to respond to the validation failures or not.
   * <p>
   * This method is best used when using open content or
   * when a MO cannot be validated based on explicit references.
   * 
   * @param sess - the MDS session to use for non-explicit reference resolution.
   * @param validationsToExecute - Array of validation rules to be executed.
   * @throws ValidationException if any of the specified 
   *         validations fail.
   */
  public void validate(MDSSession sess,
                       ValidationType[] validationsToExecute)
    throws ValidationException {

    getMOContent().validate(sess, validationsToExecute, getTypeName(),
                            new ValidationErrorHandlerImpl());
  }

  // The following APIs are for internal use only

  MetadataObject(MOContent moc) {
    super(moc);
  }


  // extend to create a specific MO.
  MetadataObject(MOContent moc, QName qName) {
    super(moc);
    // A non-null type fixes the type and disables the lazy lookup. A null type leaves it to
    // getTypeInfo.
    if (qName != null) {
      mTypeQName = qName;
      mNeedGetTypeInfo = false;
    }
  }

  MElementBase getMElementBase(MElementBase parentElem, String localRef,
                               ContentType type) {

    LocalReference localRefObj = null;
    try {
      // A malformed localRef string yields null instead of an exception.
      localRefObj = LocalReference.createLocalReference(localRef);
    } catch (ReferenceException ex) {
      return null;
    }
    // A null parent means a search from the document's top element.
    if (parentElem == null) {
      MDocument doc = (MDocument) getContentWithRetry(type, false);
      parentElem = doc.getTopElement();
    }
      
    // Traverse elements in depth first order
    MElementBase elem = null;
    if (parentElem != null) {
      String parentRef = parentElem._getLocalRef();
      LocalReference.LocalReferenceType localRefType =
          localRefObj.getLocalReferenceType();
      // The parent itself is checked first, so asking for the parent's own local reference returns
      // parentElem without any search.
      if (parentRef != null && parentRef.equals(localRef)) {
        elem = parentElem;
      } else if (localRefType == LocalReference.COMPOSITE_LOCAL_REFERENCE ||
                 localRefType == LocalReference.LOCATION_PATH) {
        // Get the target element by resolving the local reference using
        // MDocument APIs (this will save us from having
        // to traverse the complete tree here just to get the target node).
        MDocument compDoc = (MDocument) getContentWithRetry(type, false);
        // The composite and location-path lookup runs against the whole document of the requested
        // type, not only below parentElem.
        ImmutableModelNode modelNode = compDoc.findElement(localRefObj);
        if (modelNode != null) {
          MElementBase compElem = (MElementBase) modelNode.getContent();
          elem = compElem;
        }
      } else {
        MNodeList list = parentElem._getChildren();
        Stack<MElementBase> stack = null;
        if (list != null) {
          stack = new Stack<MElementBase>();
          int listLen = list.length();
          for (int i = 0; i < listLen; i++) {
            MNode node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              pushNodesOnStack(stack, node);
            }
          }
        }
        // pushNodesOnStack pushes every element of the subtree in document order before any
        // comparison. Popping therefore visits elements in reverse document order. When several
        // elements share localRef, the last one in document order is returned.
        if (stack != null) {
          while (!stack.empty()) {
            MElementBase popElem = stack.pop();
            if (popElem != null) {
              String ref = popElem._getLocalRef();
              if (ref != null && ref.equals(localRef)) {
                elem = popElem;
                break;
              }
            }
          }
        }
      }
    }
    return elem;
  }

  static Object[] getBaseMO(MDSInstance mds, MDSContext ctx, PManager pManager, MOReference moRef) throws MetadataNotFoundException {
    MetadataObject baseMO = null;
    Object cacheAccess = null;
    LayeredCache cache = null;
    boolean bypassCache = false;
    // When NO_CACHE_MO_CONTENT is TRUE, cache stays null. No cache lookup and no cache insertion
    // then happen, and cacheAccess is returned as null.
    if(Boolean.TRUE.equals(ctx.getProperty(oracle.mds.internal.MDSConstants.NO_CACHE_MO_CONTENT))) {
      bypassCache = true;
    } else {
      cache = mds.getCache();
    }

    PermissionHelper.checkRead(moRef.getMOName(), ctx.getPContext().getAccessControlContext());
    if(cache != null) {
      // Always return the cached object if it is found in the cache
      // since the check should have been already done before the insertion.
      // If it was not found in the cache, create it from the repository.
      CacheKey baseKey = new BaseMOKey(moRef, ctx, pManager);
      Object[] cacheResult = getBaseMOFromCache(mds, pManager, ctx, cache, baseKey, moRef);
      // A null first element is treated as a cache miss, and the MO is then built from the
      // repository.
      baseMO = (MetadataObject) cacheResult[0];
      cacheAccess = cacheResult[1];
    }

    final boolean foundInCache;
    if(baseMO != null) {
      foundInCache = true;
    } else {
      foundInCache = false;
      boolean isXML = true;
      // determine the reference to use in order to create an XML MO.
      MOReference newMORef = moRef;
      ContentModelPipeline basePipe = createBasePipeline(mds, pManager, moRef, false);
      BaseDocBuilder base = (BaseDocBuilder) basePipe.getFirstBuilder();

     // Get the PDoc for the base
      PContextImpl pCtxt = (PContextImpl) ctx.getPContext();
      PDocument doc;
      try {
          Object overrideBaseLoader =
              ctx.getProperty(oracle.mds.internal.MDSConstants.OVERRIDE_BASE_CLASSLOADER);

          // The override applies only while the base document is read and is reset in the finally
          // block below.
          if (overrideBaseLoader != null) {
              pCtxt.setInternalProperty(oracle.mds.internal.MDSConstants.OVERRIDE_CLASSLOADER,
                                        overrideBaseLoader);
          }
          // get the base document
          MOPartContentImpl moc =
              (MOPartContentImpl) base.getMOPartContent(pCtxt);

          // check if the base document exists
          if (moc == null) {
              // The not-found marker is cached only for references without a GUID. Later name-only
              // lookups then fail fast from the cache, while GUID lookups always go to the
              // repository.
              if (cache != null && moRef.getGUID() == null) {
                  getOrCreateMONotFoundFromCache(ctx, cache, basePipe, cacheAccess);
              }
              throw new MetadataNotFoundException(MDSReference.create(moRef,
                                                                      null),
                                                  mds, pCtxt, base);
          }
          doc = moc.getPDocument();
      } finally {
          // Runs even when the base document is missing. It clears the class-loader override so
          // that it does not stay on the shared PContext for later reads.
          pCtxt.setInternalProperty(oracle.mds.internal.MDSConstants.OVERRIDE_CLASSLOADER,
                                    null);

      }

      // Only XML documents can be bound to a MetadataObjectReference
      isXML = doc.isXML();
      // A non-XML base document is reported as not found with SO_REQ_ERROR rather than returned as
      // a MetadataObject.
      if(!isXML) {
        throw new MetadataNotFoundException(MDSReference.create(moRef, null),
                                            MDSExceptionKey.SO_REQ_ERROR,
                                            mds, pCtxt, base);
      }

      if(isXML) {
        // recreate the reference with a GUID if the document has an id.
        newMORef = MOReference.create((MOName) doc.getDocumentName(),
                                      doc.getGUID());
      }
      MOContent baseContent = null;
      if(bypassCache) {
        baseContent = new UncachedMOContent(mds, ctx, newMORef, basePipe);
      } else {
        baseContent = new CachedMOContent(mds, ctx, newMORef, basePipe);
      }
      // Create the base MO; its type is determined from the PDocument.
      baseMO = createMO(baseContent, doc);
      if (cache != null) {
        getOrCreateMOFromCache(ctx, cache, basePipe, moRef, baseMO,
                               cacheAccess);

        // A lookup by GUID also fills the cache for the same name without a GUID, so a later
        // name-only lookup hits. The recursion ends after one level because refNoGUID has no GUID.
        // Its result is discarded.
        if (moRef.getGUID() != null) {
          MOReference refNoGUID =
            MOReference.create(newMORef.getMOName(), null);
          getBaseMO(mds, ctx, pManager, refNoGUID);
        }

      }
    }
    // The hit and miss counters are only increased when TRACE logging is enabled.
    if(MDSLogger.willLog(MDSDebugLogLevel.TRACE)) {
      if(foundInCache) {
        MDSLogger.trace(NOUN_NAME + "getBaseMO() : cache hit for " + 
                        moRef.getName(), null);
        CACHE_HIT_COUNT.increase();
      } else {
        MDSLogger.trace(NOUN_NAME + "getBaseMO() : cache miss for " + 
                        moRef.getName(), null);
        CACHE_MISS_COUNT.increase();
      }
    }
    // Element 0 is the base MetadataObject and element 1 is the cache access object, which is null
    // when the cache was not used. Callers pass element 1 on to getReadOnlyMO.
    return new Object[]{baseMO, cacheAccess};
  }


  static MetadataObject createMO(MOContent moc, PDocument doc) {
    // Determines the actual base type based on the PDocument
    MOTypeFinder typeFinder = new ChainedMOTypeFinder();
    return createMO(moc, doc, typeFinder);
  }
  
  static MetadataObject createMO(MOContent moc, QName elemType) {
      
    MDSInstance mdsInst = moc.getMDSInstance();  
    // With no type, the MO keeps mNeedGetTypeInfo set, so its type is looked up lazily later.
    if (elemType == null) {
      // No type found, so create a generic MO.
      if(MDSLogger.willLog(MDSDebugLogLevel.TRACE)) {
        MDSLogger.trace(NOUN_NAME + "createMO() : MOContent type not found",
                        null);
      }
      MetadataObject mo = new MetadataObject(moc);
      return mo;
    }
    // Look for the object factory, if it does not exist create
    // a generic MetadataObject
    Class objectFactory =
      JaxbHelper.getObjectFactoryClass(mdsInst.getTypeManager(),
                                       elemType.getNamespaceURI());
    // No object factory for the namespace means a generic MetadataObject with a fixed type.
    if (objectFactory == null) {
      MetadataObject mo = new MetadataObject(moc, elemType);
      return mo;
    }
    Thread cThread = Thread.currentThread();
    ClassLoader cl = cThread.getContextClassLoader();
    MetadataObject newMO = null;
    String pkg = objectFactory.getPackage().getName();
    Constructor moConstructor = null;
    try {
        // The object factory must have a public static getMOClassName(String). It is called with
        // the element's local name. The class name returned is resolved in the factory's package
        // through the thread context class loader and built with its no-argument constructor.
        Method getMOClassMethod =
            objectFactory.getMethod("getMOClassName",
                                    OBJECT_FACTORY_GET_MO_PARAMS);
        Object[] args = { elemType.getLocalPart() };
        String moClassName = (String) getMOClassMethod.invoke(null, args);
        StringBuffer moClassPath = new StringBuffer(pkg);
        moClassPath.append(".");
        moClassPath.append(moClassName);
        Class moClass = Class.forName(moClassPath.toString(), true, cl);
        moConstructor = moClass.getDeclaredConstructor();
        newMO = (MetadataObject) moConstructor.newInstance();
        if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
        {
            MDSLogger.trace(NOUN_NAME +
                            "createMO(): Successfully created an instance of : " +
                            moClass.getName(), null);
        }
    }
    catch (ClassNotFoundException e)
    {
        // Every reflection failure becomes an unchecked RuntimeException, so an MO class that
        // cannot be loaded or built fails the whole lookup.
        throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e)
    {
        throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
        throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
        throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
        throw new RuntimeException(e);
    } 

    // The no-argument constructor leaves content and type unset, so both must be set here before
    // the MO is used.
    newMO.setMOContent(moc);
    newMO.setTypeName(elemType);
    
    return newMO;
  }

  /**
   * create a readonly or customized/translated MO from a moContent
   * and a base MO.
   */
  static MetadataObject createMO(MOContent moc, MetadataObject baseMO) {
    // Only bean MOs keep their concrete class. Every other MO becomes a generic MetadataObject
    // with the base's type.
    if (!(baseMO instanceof BeanMetadataObject)) {
      MetadataObject mo = new MetadataObject(moc, baseMO.getTypeName());
      return mo;
    }
    MetadataObject newMO = null;
    try {
      // Needs an accessible no-argument constructor on the base MO's class.
      newMO = baseMO.getClass().newInstance();
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    }
    newMO.setMOContent(moc);
    newMO.setTypeName(baseMO.getTypeName());
    return newMO;

  }

  static MetadataObject createMO(MOContent moc, PDocument doc,
                                 MOTypeFinder typeFinder) {
      
    MDSInstance mdsInst = moc.getMDSInstance();

    QName elemType = typeFinder.getType(mdsInst, null, 
                                        moc.getMDSContext().getPContext(), doc, moc.getMOReference());

    return createMO(moc, elemType);

  }

  static ContentModelPipeline createPipeline(MDSInstance mds,
                                             PManager pMgr,
                                             MetadataObject baseMO,
                                             List<InternalCustLayer> custList,
                                             Locale locale, boolean mutable)
      throws MetadataNotFoundException {

    MOName moName = baseMO.getReference().getMOName();

    boolean addTransBuilders =
          (locale!= null && MDSProperties.getEnableTranslations());
    // create list
    int pipeLength = 1;
    if(custList != null) {
      pipeLength += custList.size();
    }
    if(addTransBuilders) {
      pipeLength *= 2;
    }
    // The initial capacity allows for one builder for the base and one per layer, doubled when
    // translations are added. For example, 3 layers with translations give (1 + 3) * 2 = 8. Only 5
    // builders are added then, because each layer's translation is paired with it in one
    // CustTransContentBuilder.
    ContentModelPipeline pipe = new ContentModelPipeline(new ArrayList(pipeLength));

    // add base builder to the list
    MOContent baseContent = baseMO.getMOContent();
    // The base builder is shared with the base MO's own pipeline rather than rebuilt, so both
    // pipelines start with the same builder.
    ContentModelBuilder baseBuilder = baseContent.getPipeline().getFirstBuilder();
    pipe.addContentModelBuilder(baseBuilder);

    TypeManager typeMgr = mds.getTypeManager();
    FileTypeManager fileTypeManager = mds.getFileTypeManager();

    if(addTransBuilders) {
      DocumentName tranDoc =
          NamingUtil.generateTransDocName(moName, locale);
      MOPartContent proxy = new MOPartContentProxy(pMgr);
      PContext pCtx = baseContent.getMDSContext().getPContext();
      MOPart basePart = ((BaseDocBuilder)baseBuilder).getMOPart(pCtx);
      MOPart part = MOPartImpl.createTransMOPart(basePart, tranDoc,
                                                 locale, proxy);
      // Builder order is base, base translation, then each customization layer in list order. The
      // pipeline's builder list is also used as the cache key, so the order matters.
      pipe.addContentModelBuilder(new TranslationDocBuilder(part,
                                                            typeMgr,
                                                            locale,
                                                            tranDoc,
                                                            fileTypeManager));
    }
    if(custList != null) {
      Iterator<InternalCustLayer> clIter = custList.iterator();
      while(clIter.hasNext()) {
        InternalCustLayer cl = clIter.next();
        CustDocBuilder custB = null;
        DocumentName custD = cl.getCustDocName();
        MOPartContent proxy = new MOPartContentProxy(pMgr);
        MOPart part = MOPartImpl.createCustMOPart(custD, proxy, cl);
        // For a mutable MO, only the last layer in the list gets a TipCustDocBuilder. All earlier
        // layers and every read-only pipeline use CustDocBuilder.
        if(mutable && !clIter.hasNext()) {
          custB = new TipCustDocBuilder(part, typeMgr, cl, fileTypeManager);
        } else {
          custB = new CustDocBuilder(part, typeMgr, cl, fileTypeManager);
        }
        if(addTransBuilders) {
          DocumentName tranDoc =
            NamingUtil.generateTransDocName(cl.getCustDocName(), locale);
          MOPartContent prxy = new MOPartContentProxy(pMgr);
          MOPart prt = MOPartImpl.createTransMOPart(part, tranDoc,
                                                    locale, prxy);
          TranslationDocBuilder transB =
                                new TranslationDocBuilder(prt,
                                                          typeMgr,
                                                          locale,
                                                         tranDoc,
                                                          fileTypeManager);
          ContentModelBuilder custTransB =
                                 new CustTransContentBuilder(custB, transB);
          pipe.addContentModelBuilder(custTransB);
        } else {
          pipe.addContentModelBuilder(custB);
        }
      }
    }
    return pipe;
  }

  /** Returns the MOContent object.
   * @return the MOContent object
   */
  @Override
  MOContent getMOContent() {
    return (MOContent) super.getMOContent();
  }

  static MetadataObject getReadOnlyMO(MDSInstance mds, MDSSession sess,
                                      MetadataObject baseMO,
                                      Object cacheAccess,
                                      List<InternalCustLayer> custLayers,
                                      Locale locale)
          throws MetadataNotFoundException {
    MetadataObject mo = null;
    // With no customization layers, and no locale or translations disabled, no pipeline is built
    // and the base MO itself is returned.
    if((custLayers != null && !custLayers.isEmpty()) ||
       ((locale != null) &&
        MDSProperties.getEnableTranslations())) {
      ContentModelPipeline pipe =
                 createPipeline(mds, sess.getPersistenceManager(),
                                baseMO, custLayers, locale, false);
      // The cache should be bypassed if the first customization document
      // matches a different sandbox than the base document
      boolean useCache = true;
      VersionContext vc = sess.getPContext().getVersionContext();
      if (vc instanceof SandboxVersionContext)
      {
          SandboxVersionContext svc = (SandboxVersionContext) vc;
          MOName moName = baseMO.getReference().getMOName();
          String baseSB = svc.getMatchingSandboxName(moName);
          String custSB = null;
          // Only the first customization layer is compared with the base document, and only under
          // a SandboxVersionContext.
          if (custLayers != null && !custLayers.isEmpty() && custLayers.get(0) != null)
          {
              DocumentName firstCust = custLayers.get(0).getCustDocName();
              custSB = svc.getMatchingSandboxName(firstCust);
          }
          if (custSB != null && custSB != baseSB)
          {
              useCache = false;
          }
      }
      mo = getReadOnlyMO(sess, baseMO.getReference(), baseMO, cacheAccess, pipe, useCache);
    } else {
      mo = baseMO;
    }
    return mo;
  }
    
  static MetadataObject getReadOnlyMO(MDSSession sess, MOReference moRef,
                                      MetadataObject baseMO,
                                      Object cacheAccess,
                                      ContentModelPipeline pipe,
                                      boolean useCache)
      throws MetadataNotFoundException {
    MetadataObject mo = null;
    MDSContext ctx = sess.getMDSContext();
    LayeredCache cache = null;
    boolean bypassCache = false;
    if(Boolean.TRUE.equals(ctx.getProperty(oracle.mds.internal.MDSConstants.NO_CACHE_MO_CONTENT))) {
      bypassCache = true;
    } else {
      cache = sess.getMDSInstance().getCache();
    }
    // When the cache is used, the MO is looked up or created under the pipeline's builder keys.
    // Otherwise a fresh MO is built for this call only.
    if(cache != null && useCache) {
      mo =
          getOrCreateMOFromCache(sess.getMDSContext(), cache, pipe, moRef, baseMO,
                                 cacheAccess);
    } else {
      // can't use the cache so create a temp MO.
      MOContent moc =
        null;
      if(bypassCache) {
        moc =
            new UncachedMOContent(sess.getMDSInstance(), sess.getMDSContext(), moRef, pipe);
      } else {
        // Even with useCache false, the content is a CachedMOContent unless NO_CACHE_MO_CONTENT is
        // set. It is just not registered in the layered cache.
        moc =
            new CachedMOContent(sess.getMDSInstance(), sess.getMDSContext(), moRef, pipe);
      }
      if (baseMO != null) {
        mo = createMO(moc, baseMO);
      }
      // Without a base MO, the type is left to the type finder, which is given no PDocument.
      if(mo == null) {
        mo = createMO(moc, (PDocument) null);
      }
    }
    return mo;
  }

  void setTypeName(QName qName) {
    // Only the first non-null type is kept. Once the type is set or was already looked up, later
    // calls are ignored.
    if (mNeedGetTypeInfo && qName != null) {
      mNeedGetTypeInfo = false;
      mTypeQName = qName;
    }
  }

  private static Object[] getBaseMOFromCache(MDSInstance mds,
                                   PManager pManager,
                                   MDSContext context,
                                   LayeredCache cache,
                                   CacheKey baseKey, MOReference moRef)
            throws MetadataNotFoundException {
      Object groupKey =
        LookupKey.createBaseLookupKey(context.getPContext(), moRef, false);
      Object cacheAccess = cache.getCacheAccess(groupKey);

      Object mo = cache.get(context, baseKey, cacheAccess);

    // MO_NOT_FOUND is compared by identity. It means an earlier lookup cached the absence of this
    // document, so the exception is raised again without reading the base document. The pipeline
    // is only built to describe the missing document.
    if(mo == MO_NOT_FOUND) {
        ContentModelPipeline basePipe = createBasePipeline(mds, pManager, 
                                                           moRef,
                                                           false);
      
        BaseDocBuilder base =
        (BaseDocBuilder) basePipe.getFirstBuilder();
      
        PContextImpl pCtxt = (PContextImpl) context.getPContext();

        throw new MetadataNotFoundException(MDSReference.create(moRef, null),
                                                mds,
                                                pCtxt,
 base);
      }
      return new Object[]{mo, cacheAccess};
    }

  protected enum ContentType {DOM, MELEM, BEAN}

  /**
   * Retrieve document or MDocument wrapped in a retry framework.
   */
  protected Object getContentWithRetry(ContentType contentType,
                                       boolean includeCustLayerInfo) {

      // Allows at most one retry, so content is requested at most twice. The "1" passed to
      // CONNECTION_RETRIES_EXCEEDED below is a separate literal, so change both together.
      final int MAX_RETRIES = 1;
      Throwable lastFailure = null;
      Object content = null;
      int retryCount = 0;
      
      // Retry loop
      for (;;) {
          try {
              switch (contentType) {
              case DOM:
                  content =
                      getMOContent().getDocument(includeCustLayerInfo);
                  break;
                  
              case MELEM:
                  content = getMOContent().getMDocument(); 
                  break;
                  
              case BEAN:
                  content = getMOContent().getMElemBean();
                  break;
                  
              default:
                  // UnsupportedOperationException is not an MDSRuntimeException, so it escapes the
                  // catch below and is never retried.
                  throw new UnsupportedOperationException();
              }
              // The breaks inside the switch only leave the switch. This break leaves the retry
              // loop once content was fetched without an exception. A null result also counts as
              // success.
              break; // Content retrieval successful
          }
          catch (MDSRuntimeException e) {
              if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
              {
                  MDSLogger.trace("MetadataObject.getContentWithRetry() failed " +
                                  e.getCause(), null);
              }

              // Only an MDSIOException somewhere in the cause chain can lead to a retry. Every
              // other MDSRuntimeException is rethrown unchanged on the first failure.
              MDSIOException ioe = getIOException(e);
              if (ioe == null) {
                  // Not an I/O error
                  if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
                  {
                      MDSLogger.trace("MetadataObject.getContentWithRetry()" +
                                      "  not IO exception " +
                                      e.getCause(), null);
                  }
                  throw e;
              } else if (ioe.connectionFailed() &&
                    ioe.retryConnectionEnabled() &&
                    !ioe.retryAttempted()) {

                  // A retry needs all three conditions: the connection failed, retrying is
                  // enabled, and no retry was attempted yet. Any other I/O failure falls through
                  // and is rethrown as is.
                  lastFailure = e;

                  // With MAX_RETRIES = 1, the first connection failure retries and the second ends
                  // here. The original exception is kept as the cause.
                  if (retryCount >= MAX_RETRIES) {
                      MDSIOException wrapperIOE =
                          new MDSIOException(lastFailure,
                                             MDSExceptionKey.CONNECTION_RETRIES_EXCEEDED,
                                             new Object[]{"1"});
                      // The wrapper is marked as already retried, so retryAttempted() reports true
                      // and the condition above will not retry it again.
                      wrapperIOE.setRetryAttempted();
                      throw new MDSRuntimeException(wrapperIOE);
                  } else {
                      ++retryCount;
                      MDSLogger.notification(MDSMessageKey.CONNECTION_RETRY, null);
                      if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
                      {
                          MDSLogger.trace("MetadataObject.getContentWithRetry()" +
                                          " retrying " +
                                          e.getCause(), null);
                      }
                  } // End of else
              } else {
                  if (MDSLogger.willLog(MDSDebugLogLevel.TRACE))
                  {
                      MDSLogger.trace("MetadataObject.getContentWithRetry(" +
                                      ") cannot retry: connectionfailed() = " +
                                      ioe.connectionFailed() +
                                      "retryConnectionEnabled() = " +
                                      ioe.retryConnectionEnabled() +
                                      "retryAttempted() = " +
                                      ioe.retryAttempted() +
                                      e.getCause(),null);
                  }
                  throw e;
              } // End of else-if
          } // End of MDSRuntimeException catch block
      } // End of for loop
      return content;
  } 

  /**
   * Walks the cause chain starting with the exception itself and returns the first MDSIOException
   * found. Returns null when the chain ends without one.
   */
  private MDSIOException getIOException(Throwable e) {
      Throwable currException = e;
      while (currException != null && 
             !(currException instanceof MDSIOException)) {
          currException = currException.getCause();
      }

      return (currException instanceof MDSIOException)? 
          (MDSIOException) currException : null;
  }

  private MDSTimer getGetMElementTimer() {
      return getMDSInstance().getGetMElementTimer();
  }

  
  private MDSTimer getGetDocumentMOContentTimer() {
      return getMDSInstance().getGetDocumentMOContentTimer();
  }
  


  private static MetadataObject getOrCreateMOFromCache(MDSContext context,
                                                       LayeredCache cache,
                                                       ContentModelPipeline pipe,
                                                       MOReference moRef,
                                                       MetadataObject baseMO,
                                                       Object cacheAccess) {
    // Each builder in the pipeline serves as one cache layer key. MOValueProvider creates the MO
    // on a miss.
    List keys = pipe.getBuilderList();
    ValueProvider valProvider = new MOValueProvider(context, baseMO);
    return (MetadataObject) cache.get(context, keys, valProvider, cacheAccess);
  }

  private static Object getOrCreateMONotFoundFromCache(MDSContext context,
                                                       LayeredCache cache,
                                                       ContentModelPipeline pipe,
                                                       Object cacheAccess) {
    List keys = pipe.getBuilderList();
    // Caches the MO_NOT_FOUND marker under the base pipeline's builder keys.
    ValueProvider valProvider = MONotFoundValueProvider.getInstance();
    return cache.get(context, keys, valProvider, cacheAccess);
  }

  private synchronized void getTypeInfo() 
  {
      // The flag is cleared before the lookup, so the type is resolved at most once even when
      // every lookup yields null.
      if (mNeedGetTypeInfo) {
        QName rootQName = null;
        mNeedGetTypeInfo = false;
        rootQName = getMOContent().getRootQName();
        if(rootQName != null) {
          mTypeQName = rootQName;
        } else if(!getMOContent().isContentFetched()) {
          MOTypeFinder typeFinder = new ChainedMOTypeFinder();
          MOContent moc =  getMOContent();
          PContext pCtx = moc.getMDSContext().getPContext();
          QName qn =
              typeFinder.getType(moc.getMDSInstance(),
                                 null, 
                                 pCtx,
                                 null, getReference());
          if(qn != null)
          {
              mTypeQName = qn;
          }
        }
      }
  }

  /**
   * Pushes an element first and then, recursively, all its element descendants. Non-element nodes
   * and their subtrees are skipped. Recursion depth equals the depth of the XML tree.
   */
  private static void pushNodesOnStack(Stack<MElementBase> stack, MNode node) {

    if (node.getNodeType() == Node.ELEMENT_NODE) {
      MElementBase e1 = (MElementBase) node;
      stack.push(e1);
      MNodeList nl = e1._getChildren();
      if (nl != null) {
        int len = nl.length();
        for (int i = 0; i < len; i++) {
          MNode n1 = nl.item(i);
          pushNodesOnStack(stack, n1);
        }
      }
    }
  }

  private boolean mNeedGetTypeInfo = true;
  private QName mTypeQName;

  private static final String NOUN_NAME = "/oracle/mds/core/MetadataObject/";
  private static final String CACHE_HIT = "cache hit";
  private static final String CACHE_MISS = "cache miss";

  private static final MDSCounter CACHE_HIT_COUNT;
  private static final MDSCounter CACHE_MISS_COUNT;

  
  private static final Class [] OBJECT_FACTORY_GET_MO_PARAMS;
  
  static {
    CACHE_HIT_COUNT = MDSCounter.createCounter(MDSLogLevel.NOTIFICATION, NOUN_NAME, CACHE_HIT, MDSMessageKey.PERF_CACHE_HIT_DESC);
    CACHE_MISS_COUNT = MDSCounter.createCounter(MDSLogLevel.NOTIFICATION, NOUN_NAME, CACHE_MISS, MDSMessageKey.PERF_CACHE_MISS_DESC);
      
    try {
        Thread cThread = Thread.currentThread();
        ClassLoader cl = cThread.getContextClassLoader();
        
        // Resolves String through the context class loader. A failure makes class initialization
        // of MetadataObject fail.
        OBJECT_FACTORY_GET_MO_PARAMS =
            new Class[] { Class.forName("java.lang.String", true, cl) };
    } catch ( ClassNotFoundException e ) {
        throw new RuntimeException(e);
    }
  }

  /**
   * Identity sentinel cached in place of an MO for documents known not to exist. It must never be
   * returned to callers as a MetadataObject.
   */
  static final Object MO_NOT_FOUND = new Object();
}
