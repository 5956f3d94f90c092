package oracle.mds.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;

import oracle.mds.config.FileTypeManager;
import oracle.mds.cust.CacheHint;
import oracle.mds.cust.CustClassList;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.MDSProperties;
import oracle.mds.internal.cache.Cache;
import oracle.mds.internal.cache.CacheKeyUtil;
import oracle.mds.internal.cache.CacheProvider;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.cust.CustomizationUtils;
import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.internal.model.BaseDocBuilder;
import oracle.mds.internal.model.ContentModelBuilder;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.internal.model.CustDocBuilder;
import oracle.mds.internal.model.CustTransContentBuilder;
import oracle.mds.internal.model.TranslationDocBuilder;
import oracle.mds.internal.mopart.MOPartContentImpl;
import oracle.mds.internal.mopart.MOPartImpl;
import oracle.mds.internal.persistence.DelegatingPDocument;
import oracle.mds.internal.persistence.file.ClassPathMetadataStoreConnection;
import oracle.mds.internal.persistence.file.DefaultServletContextMetadataStore;
import oracle.mds.internal.persistence.file.J2EEUtils;
import oracle.mds.internal.persistence.file.URLMetadataStore;
import oracle.mds.internal.persistence.file.URLPDocument;
import oracle.mds.internal.persistence.file.URLPDocumentResolver;
import oracle.mds.internal.security.PermissionHelper;
import oracle.mds.internal.util.MDSCounter;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.MOName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.DelegatingMetadataStore;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;
import oracle.mds.persistence.stores.file.ClassPathMetadataStore;
import oracle.mds.type.TypeManager;

/**
 * MOResolver.java
 *
 * Given a MO name or document name, locate the MOs and Documents for the types available
 * in the session.
 */

public final class MOResolver 
{
	/**
	 * States held by sInOC4J.
	 */
	private static final int SERVLET_UNKNOWN = 0;
	private static final int SERVLET_OC4J = 1;
	private static final int SERVLET_NON_OC4J = 2;

	public static Collection<MetadataObject> getMetadataObjects(String moNameStr, 
			MDSSession session) throws MetadataNotFoundException, ReferenceException
	{
		MOReference moRef = null;

		moRef = MOReference.create(moNameStr);
		MetadataObject mo = session.getMetadataObject(moRef);
		
		CustClassList ccList = session.getCustClassList(mo);
        Locale locale = session.getSessionOptions().getLocale();

		return getMetadataObjects(mo, moNameStr, session, ccList, locale);
	}
	
	/* Return a MetadataObject given the URL where it is located, a complete list of
	 * customiation classes, and a locale.
	 */
    static MetadataObject getMetadataObject(URL baseURL, MOName moName, MDSSession session, 
    		CustClassList ccList, Locale locale) 
	   throws MetadataNotFoundException, ReferenceException, MalformedURLException
	{
		MDSCounter getMOCounter = session.getMDSInstance().getGetMOWithURLCounter();
	    MetadataObject base = getBaseURLMetadataObject(session, moName, baseURL);
	    MetadataObject returnMO;
	    
	    // With no customization classes, and translations off or no locale, the bare base MO is
	    // returned without building a pipeline.
	    if (ccList == null && (!MDSProperties.getEnableTranslations() || locale == null))
	    	returnMO = base;
	    else
	    	returnMO = getURLMetadataObject(session, base, ccList, locale);
	    
	    // Counted only when resolution succeeds; an exception above skips the increase.
	    getMOCounter.increase();
	    
	 	return returnMO;
	}
	
	private static void addCustomBuilder(PContext pContext, URL baseUrl, TypeManager typeMgr, 
			FileTypeManager fileTypeMgr, ContentModelPipeline moPipeLine, Locale locale, 
			InternalCustLayer cl)
	{
		
	   	DocumentName custDocName = cl.getCustDocName();
	   	URL custUrl = generateSpecialURL(baseUrl, custDocName.getAbsoluteName());
	   	MOPartContent custContent;
	   	
	   	// A missing customization document still adds a builder for the layer, with null content.
	   	if (urlExists(custUrl))
	   		custContent = getContent(pContext, custDocName, custUrl);
	   	else
	   		custContent = null;
	   	
	   	MOPart custPart = MOPartImpl.createCustMOPart(custDocName, custContent, cl);
	   	CustDocBuilder custBuilder = new CustDocBuilder(custPart, typeMgr, cl, fileTypeMgr);
	   	
	   	// When translations apply, the customization builder is added only inside the combined
	   	// builder, never on its own.
	   	if (locale != null && MDSProperties.getEnableTranslations())
	   		addCustTransBuilder(pContext, baseUrl, typeMgr, fileTypeMgr, moPipeLine,
	   				locale, custDocName, custBuilder);
	   	else
	   		moPipeLine.addContentModelBuilder(custBuilder);
	}
	
	/**
	 * Pairs a layer's customization document with its translation for the same locale into one
	 * pipeline builder.
	 */
	private static void addCustTransBuilder(PContext pContext, URL baseUrl, 
			TypeManager typeMgr, FileTypeManager fileTypeMgr, ContentModelPipeline moPipeLine, 
			Locale locale, DocumentName custDocName, CustDocBuilder custBuilder)
	{
   		DocumentName transCustDocName = NamingUtil.generateTransDocName(custDocName, locale);
		URL transCustUrl = generateSpecialURL(baseUrl, transCustDocName.getAbsoluteName());
		MOPartContent moPartContentTrans;
		    		
		if (urlExists(transCustUrl))
		  	moPartContentTrans = getContent(pContext, transCustDocName, transCustUrl);
		else
		    moPartContentTrans =  null;
		    		
		MOPart moPartTrans = MOPartImpl.createTransMOPart(custBuilder.getMOPart(pContext), transCustDocName, locale, moPartContentTrans);
		TranslationDocBuilder transBuilder = new TranslationDocBuilder(moPartTrans, typeMgr, locale, transCustDocName, fileTypeMgr);
		ContentModelBuilder custTransBuilder = new CustTransContentBuilder(custBuilder, transBuilder);
		moPipeLine.addContentModelBuilder(custTransBuilder);
	}
			
	private static List<MetadataObject> addMOsFromClasspath(MDSSession session, MetadataObject mo, 
			StoreType sessionMOstoreType, CustClassList ccList, Locale locale) 
	throws MetadataNotFoundException,
			InvalidReferenceException, InvalidReferenceTypeException
	{

		List<MetadataObject> moList = new ArrayList<MetadataObject>();
		MDSContext ctx = session.getMDSContext();
		MOReference moRef = mo.getReference();
		MOName moName = moRef.getMOName();
		String moNameStr = moRef.getName();
		
		Cache cache = null;
		String key = null;
		List<MetadataObject> baseMOList = null; 
		
		CacheProvider cprovider = session.getMDSInstance().getCacheProvider();
		
		if (cprovider != null)
		{
			cache = cprovider.get(ctx, CacheHint.ALL_USERS);
			
			if (cache != null) {
				key = CacheKeyUtil.getMOResolverKey(moNameStr);
				// The key is built from the MO name alone and the cache is shared by all users. So
				// only the bare base MOs are stored, and customization and translation are applied
				// again on every call further down.
				baseMOList = (List<MetadataObject>)cache.get(key);
			}
		}
		
		int numMOs = 0;
		
		if (baseMOList == null)
		{
			MDSCounter getResourcesCounter = session.getMDSInstance().getGetResourcesCounter();
			
			// The name passed to session.getMetadataObject or child.getMetadataObject does not
	    	// include the MO prefix (prefixes are registered later on to make the resolution process
	    	// more efficient internally).  In the classpath, the MO prefix must appear however, so 
	    	// we check for the prefix and remove if present.  Under JDeveloper, that's optional --
	    	// MOs can be stored in the classpath without the MO prefix in this case.
			
			List<URL> urls = new ArrayList<URL>();
            Enumeration<URL> urlEnum = null;
            
	    	try {
	    		ClassLoader cl = Thread.currentThread().getContextClassLoader();
	    		int ind = moNameStr.indexOf("/");
	    		// Drops everything up to and including the first slash before the classpath
	    		// lookup, so "/a/b.mxd" becomes "a/b.mxd".
	    		String moToLoad = ( ind == -1 ) ? moNameStr : moNameStr.substring(ind + 1);
                getResourcesCounter.increase();
	    		urlEnum = cl.getResources(moToLoad);
	    	}
	    	catch (IOException e)
	    	{
	    		MDSReference ref = MDSReference.create(MOReference.create(moName), null);
    			throw new MetadataNotFoundException(e, ref, null, null, null);
	       	}
	    	
	    	// Since classPathStore is not plugged in, we don't need to check
	    	// of whether we have permission to read the MOs.  That is done only
	    	// when we have user-supplied stores instead of the original ones
	    	// used by MDS
	    	
			while (urlEnum.hasMoreElements())
			{
				urls.add(urlEnum.nextElement());
				numMOs++;
			}
	    	
			// With nothing on the classpath the session MO is returned on its own and marked
			// singly occurring. Later calls then take the single-MO path in getMetadataObjects
			// instead of searching again.
			if (numMOs == 0)
			{
				// It is possible that there is no MxD for the application from
				// the classpath, but that there may be one from a servlet.  In that
				// case, we want to call getURLMetadataObject on mo, rather than
				// calling getBaseURLMetadataObject for the same name.  To drive that,
				// we set singlyOccurring for the MO to true and return it in a list
				// by itself
				
				mo.getMOContent().setSinglyOccurring(true);
				moList = Arrays.asList(mo);
				numMOs = 1;	
			}
			else if (numMOs == 1 && 
					(sessionMOstoreType == StoreType.CLASSPATH
					|| isInOC4J(session) && sessionMOstoreType == StoreType.DEFAULT_SERVLET))
			{
				// If we get here, it can only be true that the original base store
				// is the classpath and that the only MxD document is on the classpath.
				// That means we already have the MetadataObject base MO impl we want.
				// Since we know the mo has single occurrence, we do that here as well.
				
				// A little documentation here just for clarity:  If the original base 
				// store is the classpath and there is no MxD file on the classpath, we 
				// return the mo passed it which will result in getURLMetadataObject 
				// being called.  If there is a single MxD file on the classpath,
				// we know we can use the base MO impl that's already created.  Note
				// that this should be possible for the case where the original 
				// base store is the servlet, but will never happen since the MO impl
				// in that case will be simpleMetadataObject instead of
				// DefaultServletMetadataObject so the search for MxD files has
				// to be done anyway.
				

				mo.getMOContent().setSinglyOccurring(true);
				moList = Arrays.asList(mo);
			}
			else
			{
				// Outside OC4J the default servlet MO is not found by the classpath search, so it
				// goes first in the list. Capacity grows by one to hold it next to one entry per
				// classpath URL.
				if (sessionMOstoreType == StoreType.DEFAULT_SERVLET && !isInOC4J(session))
				{
					// If we get here, then we are not in OC4J and the base store is 
					// the default servlet.  That means that we already have the base
					// MO impl so we shouldn't call getBaseURLMetadataObject.  We increment
					// the number of MOs by one so the list size will match the number of
					// MetadataObjects we add below
					
					numMOs += 1;
					baseMOList = new ArrayList<MetadataObject>(numMOs);
					baseMOList.add(mo);
				}
				else
					baseMOList = new ArrayList<MetadataObject>(numMOs);
					
				for (URL url : urls)
				{
					
					baseMOList.add(getBaseURLMetadataObject(session, moName, url));
				}
				
				// Marking false rather than leaving null stops getMetadataObjects from re-checking
				// read permission and store type. Later calls come straight back here and are
				// served from the cache.
				mo.getMOContent().setSinglyOccurring(false);
				
				if (cache != null) {
					cache.put(key, baseMOList);
				}
			}
		}
		else
			numMOs = baseMOList.size();
		
		// Only the multi-occurrence branch leaves numMOs above 1, and only there is moList the
		// growable ArrayList. The branches above swap in a fixed-size Arrays.asList and leave
		// numMOs at 1, so that list is never added to.
		if (numMOs > 1)
		{
			for (MetadataObject baseMO : baseMOList) {
				MetadataObject thisMO = getURLMetadataObject(session, baseMO, ccList, locale);
				moList.add(thisMO);
			}
		}
		
		return moList;
	}

    /**
     * The name must have a "mdssys" segment. Whatever follows the last slash of baseURL is replaced
     * by the name from that segment on (a package such as "/mdssysx" is not one). For example, ".../mo/base.mxd" with
     * "/mo/mdssys/x" gives ".../mo/mdssys/x".
     */
    private static URL generateSpecialURL(URL baseURL, String name)
    {
    	// Find where in the name the truncated string begins (always begins
    	// with mdssys since that's the subdir used)
    	int mdssysIndex = name.indexOf("/mdssys/") + 1;
    	
    	String baseURLStr = baseURL.toString();
    	
    	// Find the last slash in the base URL.  That separates everything after
    	// the MO name itself from the rest of the string.  For example, if we
    	// have http://localhost:7101/admin/mo/base.mxd, we get the index for
    	// "/base.mxd" since the base URL always ends in something.mxd
    	int moNameIndex = baseURLStr.lastIndexOf("/");
    	
    	StringBuffer sb = new StringBuffer(baseURLStr.substring(0, moNameIndex + 1));
    	
    	// Now append the sub string to the end of the part of the base URL up to
    	// and including the last slash
    	sb.append(name.substring(mdssysIndex));
    	
    	try {
        	URL url = new URL(sb.toString());
 			return url;
     	}
     	catch (MalformedURLException e)
 		{
     		throw new MDSRuntimeException(e);
 		}
     }
	
	private static MetadataObject getBaseURLMetadataObject(MDSSession session, MOName name, URL baseUrl)
   	   throws MetadataNotFoundException
    {
   	   	String absoluteName = name.getAbsoluteName();
   		DocumentName baseDocName = getDocumentName(absoluteName);
   		PContext pContext = session.getPContext();
   		
   		// Read the base document from the URL and wrap it in a base MO part
   		// that backs a simple MO content.
   		
   		MOPartContentImpl basePartContent = getContent(pContext, baseDocName, baseUrl);
   		MOPart basePart = MOPartImpl.createBaseMOPart(baseDocName, basePartContent);
   		MDSInstance instance = session.getMDSInstance();
   		TypeManager typeMgr = instance.getTypeManager();
   		FileTypeManager fileTypeMgr = instance.getFileTypeManager();
   		MDSReference mdsRef = name.getMDSReference();
   		List builders = new ArrayList();
		PManager pMgr = session.getPersistenceManager();
		boolean hasScope = J2EEUtils.hasScope(pMgr, baseDocName);
   		
   		// The pipeline holds only the base builder. getURLMetadataObject adds translation and
   		// customization builders later.
   		BaseDocBuilder baseBuilder = new BaseDocBuilder(basePart, typeMgr, fileTypeMgr, mdsRef, hasScope);
   		builders.add(baseBuilder);
   		ContentModelPipeline moPipeLine = new ContentModelPipeline(builders);
   		MOReference moRef = MOReference.create(name);
   		PDocument pDoc = basePartContent.getPDocument();
   		QName qName = pDoc.getDocElemQName();
   		DocumentName mdx = NamingUtil.generateMDXDocName(name);
     	URL mdxUrl = generateSpecialURL(baseUrl, mdx.getAbsoluteName());
   		MOPart mdxPart = null;
   		
   		// The MDX part is attached only when its URL opens; otherwise it stays null.
   		if (urlExists(mdxUrl))
   		{
   			MOPartContent mdxContent = getContent(pContext, mdx, mdxUrl);
   			mdxPart = MOPartImpl.createMDXMOPart(mdx, mdxContent);
   		}
   		
   		MDSContext mdsContext = session.getMDSContext();
   		
   	   	MOContent baseContent = 
   	   		new SimpleMOContent(instance, mdsContext, moRef, moPipeLine, 
   	   				qName, mdxPart, baseUrl);
   	   	
   		return MetadataObject.createMO(baseContent, qName);
    }
	
	/**
	 * The document is read straight from url. The empty URL store only gives the document a store
	 * to belong to.
	 */
	private static MOPartContentImpl getContent(PContext pContext, DocumentName docName, URL url)
	{
		URLPDocument pDoc =  
			new URLPDocumentResolver(pContext, docName, EMPTY_URL_STORE, url);
		return new MOPartContentImpl(pDoc);
	}

	private static DocumentName getDocumentName(String absoluteName)
	{
		try {
			DocumentName docName = DocumentName.create(absoluteName);
			return docName;
		} catch (InvalidReferenceException e) {
			throw new MDSRuntimeException(e);
		} catch (InvalidReferenceTypeException e) {
			throw new MDSRuntimeException(e);
		}	
	}
	
	private static Collection<MetadataObject> getMetadataObjects(MetadataObject mo, String moNameStr, 
			MDSSession session, CustClassList ccList, Locale locale)
    throws MetadataNotFoundException, ReferenceException
	{
		MDSTimer getMOsTimer = session.getMDSInstance().getGetMetadataOjectsTimer();
    	
    	try {
    		
    		// stop runs only on success, while cleanup always runs, including when an exception is
    		// thrown.
    		getMOsTimer.start();
    		
    		MetadataStore store = getMetadataStore(session, mo);
    		StoreType storeType = getStoreType(store);
    		
			// A null flag means the occurrence has not been decided for this MO. Read permission
			// and store type are checked only on that first pass.
			if (mo.getMOContent().isSinglyOccurring() == null)
			{
				DocumentName docName = getDocumentName(moNameStr);
    			PermissionHelper.checkRead(docName, session.getPContext().getAccessControlContext());
				singlyOccurring(store, storeType, mo);
			}
    		
    		List<MetadataObject> metadataObjects;
    		Boolean useSessionMO = mo.getMOContent().isSinglyOccurring();
    		
    		// If the flag stays null (default classpath or default servlet store), the classpath
    		// is searched for further occurrences.
    		if (useSessionMO != null && useSessionMO)
    			metadataObjects = Arrays.asList(mo);
    		else	    			
    			metadataObjects = addMOsFromClasspath(session, mo, storeType, ccList, locale);
    		
    		getMOsTimer.stop();
    		
    		return metadataObjects;
    		
    	}
    	finally {
    		getMOsTimer.cleanup();
    	}
    	
	}
	
	private static MetadataStore getMetadataStore(MDSSession session, MetadataObject mo)
    throws MetadataNotFoundException
    {
    	MetadataStore store = null;
    	MetadataStore baseStore = null;
    	// The store is taken from the first builder's document, with delegating wrappers on both
    	// document and store removed. This lets getStoreType compare concrete classes. The result
    	// is null when the first builder is not a BaseDocBuilder.
    	ContentModelBuilder firstBuilder = mo.getMOContent().getFirstBuilder();
    	
    	if (firstBuilder instanceof BaseDocBuilder)
    	{
    		MOPartContentImpl moc = 
    			(MOPartContentImpl) ((BaseDocBuilder)firstBuilder).getMOPartContent(session.getMDSContext().getPContext());
    		
    		PDocument pdoc = moc.getPDocument();
    		
    		if (pdoc instanceof DelegatingPDocument)
    			pdoc = ((DelegatingPDocument)pdoc).getDelegatee();
    			
    		store = pdoc.getMetadataStore();
    	}
    	
    	if (store != null)
    		baseStore = 
    			store instanceof DelegatingMetadataStore
    					? ((DelegatingMetadataStore)store).getDelegatee()
    							: store;
    	
    	return baseStore; 
    }
	
   private static StoreType getStoreType(MetadataStore store)
   {
	   Class storeClass = store.getClass();
	   StoreType storeType;
	   
	   // Exact class comparison, so subclasses of either store are classed as OTHER.
	   if (storeClass == ClassPathMetadataStore.class)
		   storeType = StoreType.CLASSPATH;
	   else if (storeClass == DefaultServletContextMetadataStore.class)
		   storeType = StoreType.DEFAULT_SERVLET;
	   else
		   storeType = StoreType.OTHER;
	   
	   return storeType;
   }

   private static MetadataObject getURLMetadataObject(MDSSession session, MetadataObject baseMO,
		   CustClassList ccList, Locale locale)
   throws MetadataNotFoundException
   {
	   MetadataObject mo = baseMO;
	   MOName name = baseMO.getReference().getMOName();
	   
	   PContext pContext = session.getPContext();

	   // These casts assume baseMO came from getBaseURLMetadataObject: a single BaseDocBuilder
	   // whose document, once unwrapped, is a URLPDocument. The special documents are located
	   // relative to that document's file URL.
	   BaseDocBuilder baseBuilder = (BaseDocBuilder) baseMO.getMOContent().getFirstBuilder();
   		PDocument pDoc = ((MOPartContentImpl) baseBuilder.getMOPartContent(pContext)).getPDocument();
   		
   		if (pDoc instanceof DelegatingPDocument)
   			pDoc = ((DelegatingPDocument)pDoc).getDelegatee();
   		
   		URL baseUrl = ((URLPDocument)pDoc).getFileURL();
   		
   		MDSInstance instance = session.getMDSInstance();
   		TypeManager typeMgr = instance.getTypeManager();
   		FileTypeManager fileTypeMgr = instance.getFileTypeManager();
   		List builders = new ArrayList();
   		builders.add(baseBuilder);
   		ContentModelPipeline moPipeLine = new ContentModelPipeline(builders);
   		MOReference moRef = MOReference.create(name);
        QName qName = baseMO.getTypeName();
   		MDSContext mdsContext = session.getMDSContext();
   		
   		// Builder order is base, then translation, then one builder per customization layer in the
   		// order getCLList returns them.
   		if (locale != null && MDSProperties.getEnableTranslations()) {
   			MOPartContent content = null;
   			DocumentName transDoc =  NamingUtil.generateTransDocName(name, locale);
   			URL transUrl = generateSpecialURL(baseUrl, transDoc.getAbsoluteName());
   			
   			if (urlExists(transUrl)) {
   				content = getContent(pContext, transDoc, transUrl);
   			}
   			
   			MOPart basePart = baseBuilder.getMOPart(pContext);
   			MOPart transPart = MOPartImpl.createTransMOPart(basePart, transDoc, locale, content);
   			ContentModelBuilder transBuilder = new TranslationDocBuilder(transPart, typeMgr, locale, transDoc, fileTypeMgr);
   			moPipeLine.addContentModelBuilder(transBuilder);
   		}
   					   			
   		if (ccList != null)
   		{
   			Iterator<InternalCustLayer> clIter = 
   				CustomizationUtils.getCLList(session.getRestrictedSession(false), baseMO, ccList, session.getBasePDocument(baseMO)).iterator();
   			
   			while (clIter.hasNext()) {
   				addCustomBuilder(pContext, baseUrl, typeMgr, fileTypeMgr, moPipeLine,
   						locale, clIter.next());
   			}
   		}
   			
   		// If we have a MOPipeLine that has more than just one content model builder,
   		// create a new MOContent (but with the same moPipeLine) and then create a new 
   		// MO that uses that content.  Get the type name and the mdx MO Part from the 
   		// passed-in MO (baseMOList has only one builder in it).
   			
   			if (moPipeLine.getBuilderList().size() > 1)
   			{
   				// With only the base builder the pipeline is unchanged and baseMO is returned as
   				// is. Otherwise a new MO is built, reusing the base MO's MDX part only when the
   				// MDX URL still opens.
   				DocumentName mdx = NamingUtil.generateMDXDocName(name);
   				URL mdxUrl = generateSpecialURL(baseUrl, mdx.getAbsoluteName());
   				MOPart mdxPart = null;
   				
   				if (urlExists(mdxUrl)) {
   					mdxPart = baseMO.getMOContent().getMdxMoPart();
   				}
   				
   				MOContent content = new SimpleMOContent(instance, mdsContext, 
   						moRef, moPipeLine, qName, mdxPart, baseUrl);
   				mo = MetadataObject.createMO(content, qName);
   			}
   		
   	   	return mo;
   }
   
   private static boolean isInOC4J(MDSSession session)
   {
      // The answer is cached in a static for the whole JVM. It stays unknown, and false is
      // returned, until a session has a servlet context. compareAndSet keeps whichever decision is
      // made first when threads race.
      if (sInOC4J.get() == SERVLET_UNKNOWN)
      {
    	  SessionOptions options = session.getSessionOptions();
    	  
    	  if (options != null)
    	  {
    		  Object servCxt = options.getServletContextAsObject();
    		  
    		  if (servCxt != null)
    		  {
    			  String serverInfo = ((ServletContext)servCxt).getServerInfo();
                  
                  if (serverInfo != null && serverInfo.startsWith("Oracle Containers for J2EE"))
                      sInOC4J.compareAndSet(SERVLET_UNKNOWN, SERVLET_OC4J);
                  else
                      sInOC4J.compareAndSet(SERVLET_UNKNOWN, SERVLET_NON_OC4J);
    		  }
    	  }
      }
      
      return sInOC4J.get() == SERVLET_OC4J;
   }
   
   /**
    * Concrete store kind behind an MO, after delegating wrappers are removed.
    */
   private enum StoreType {
	   CLASSPATH,
	   DEFAULT_SERVLET,
	   OTHER
   }
   
   private MOResolver()
   {
   }
   
   private static void singlyOccurring(MetadataStore store, StoreType storeType, MetadataObject mo)
   {
	   boolean singlyOccurring = false;
	   
	   // Only a classpath store with a non-default classpath, or a store that is neither classpath
	   // nor default servlet, is marked singly occurring. The flag is never set to false here.
	   if (storeType == StoreType.CLASSPATH)
	   {
		   ClassPathMetadataStoreConnection conn =
			   (ClassPathMetadataStoreConnection)((ClassPathMetadataStore)store).getConnection();
		   
		   if (!conn.isDefaultClassPath())
			   singlyOccurring = true;
	   }
	   else if (storeType == StoreType.OTHER)
		   singlyOccurring = true;
	   
	   if (singlyOccurring)
		   mo.getMOContent().setSinglyOccurring(true);
   }
   
   private static boolean urlExists(URL url)
   {
	   // Existence is decided by actually opening the stream: any IOException counts as absent,
	   // and a failure on close is ignored.
	   boolean exists = true;
	   InputStream is = null;
	   
	   try
	   {
		   is = url.openStream();
	   }
	   catch (IOException e) {
		   exists = false;
	   }
	   finally
	   {
		   if (is != null)
		   {
			   try {
				  is.close();
			   }
			   catch (IOException e) 
			   {
			   }
		   }
	   }
	   
	   return exists;
   }
	
   private static AtomicInteger sInOC4J = new AtomicInteger(SERVLET_UNKNOWN);
   private static final MetadataStore EMPTY_URL_STORE;
   
   static {
	   // If the empty store cannot be built, the wrapped runtime exception fails class
	   // initialization, and MOResolver cannot be used.
	   Map<DocumentName, URL> emptyMap = Collections.emptyMap();
	   
	   try {
	   	EMPTY_URL_STORE = new URLMetadataStore(emptyMap, null);
	   }
	   catch (MDSException e) {
		   throw new MDSRuntimeException(e);
	   }
   	}
}
