package oracle.mds.core;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import oracle.mds.config.FileTypeManager;
import oracle.mds.cust.CustClassList;
import oracle.mds.cust.CustomizationClass;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.cache.CacheProvider;
import oracle.mds.internal.cache.LayeredCache;
import oracle.mds.internal.config.jaxb.CacheConfigType;
import oracle.mds.internal.config.jaxb.ClassType;
import oracle.mds.internal.config.jaxb.CustConfigType;
import oracle.mds.internal.config.jaxb.CustomizationMatchType;
import oracle.mds.internal.config.jaxb.MdsConfigType;
import oracle.mds.internal.config.jaxb.MetadataStoreType;
import oracle.mds.internal.config.jaxb.MetadataStoreUsage;
import oracle.mds.internal.config.jaxb.NamespaceElem;
import oracle.mds.internal.config.jaxb.ObjectFactory;
import oracle.mds.internal.config.jaxb.PersistenceConfigType;
import oracle.mds.internal.config.jaxb.PropertyType;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.persistence.db.DatabaseContext;
import oracle.mds.internal.persistence.NamespaceRules;
import oracle.mds.internal.util.MDSCounter;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSTimer;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PManager;
import oracle.mds.persistence.stores.db.DBMetadataStore;
import oracle.mds.resource.MDSMessageKey;
import oracle.mds.type.TypeManager;

/**
 * A configured repository: its stores (by namespace), its types, its customization classes and
 * its MO cache. Sessions are made from it; one instance serves many sessions.
 */
public class MDSInstance {

  /**
   * Makes an instance from an mds-config document.
   * @param mdsConfig the document's content
   * @return the instance
   * @throws MDSException if the document cannot be read, or a store, type or customization class
   *         it names cannot be made
   */
  public static MDSInstance createInstance(InputStream mdsConfig) throws MDSException {
    Object root;
    try {
      JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName(),
                                                ObjectFactory.class.getClassLoader());
      root = ctx.createUnmarshaller().unmarshal(mdsConfig);
    } catch (JAXBException e) {
      throw new MDSException(e, MDSExceptionKey.CONFIG_INVALID, e.toString());
    }
    if (root instanceof JAXBElement) {
      root = ((JAXBElement) root).getValue();
    }
    if (!(root instanceof MdsConfigType)) {
      throw new MDSException(MDSExceptionKey.CONFIG_INVALID, String.valueOf(root));
    }
    return createInstance((MdsConfigType) root);
  }

  /**
   * Makes an instance from a parsed mds-config document: persistence-config's namespaces map to
   * the stores of their store usages, each store made through its (Map) constructor from its
   * properties; type-config gives the types, cust-config the customization classes of each
   * namespace, cache-config the MO cache.
   * @param config the parsed document
   * @return the instance
   * @throws MDSException if a store, type or customization class cannot be made
   */
  public static MDSInstance createInstance(MdsConfigType config) throws MDSException {
    return new MDSInstance(config);
  }

  private MDSInstance(MdsConfigType config) throws MDSException {
    PersistenceConfigType pc = config.getPersistenceConfig();
    if (pc == null) {
      throw new MDSException(MDSExceptionKey.CONFIG_INVALID, "persistence-config");
    }
    Map<String, MetadataStore> stores = new HashMap<String, MetadataStore>();
    if (pc.getMetadataStoreUsages() != null) {
      for (MetadataStoreUsage usage : pc.getMetadataStoreUsages().getMetadataStoreUsage()) {
        stores.put(usage.getId(), createStore(usage.getMetadataStore(), pc));
      }
    }
    NamespaceRules rules = new NamespaceRules();
    if (pc.getMetadataNamespaces() != null) {
      for (NamespaceElem ns : pc.getMetadataNamespaces().getNamespace()) {
        MetadataStore store = stores.get(ns.getMetadataStoreUsage());
        if (store == null) {
          throw new MDSException(MDSExceptionKey.CONFIG_INVALID, ns.getMetadataStoreUsage());
        }
        rules.addNamespace(ns.getPath(), store);
      }
    }
    mPManager = new InternalPManager(rules);

    mTypeManager = TypeManager.createTypeManager(config.getTypeConfig(), mPManager);
    mFileTypeManager = new FileTypeManager();

    CustConfigType cc = config.getCustConfig();
    if (cc != null) {
      for (CustomizationMatchType match : cc.getMatch()) {
        List<CustomizationClass> classes = new ArrayList<CustomizationClass>();
        for (ClassType ct : match.getCustomizationClass()) {
          classes.add(createCustClass(ct.getName()));
        }
        mCustClasses.put(normalize(match.getPath()),
                         new CustClassList(classes.toArray(new CustomizationClass[0])));
      }
    }

    CacheConfigType cache = config.getCacheConfig();
    long maxSizeKb = cache == null || cache.getMaxSizeKb() == null ? -1 :
      cache.getMaxSizeKb().longValue();
    long minutesToLive = cache == null || cache.getMinutesToLive() == null ? 0 :
      cache.getMinutesToLive().longValue();
    // A size of 0 turns the MO cache off; any other size keeps every MO until its time runs out.
    mCache = maxSizeKb == 0 ? null : new LayeredCache(minutesToLive);
    mCacheProvider = new CacheProvider(1000);
  }

  /**
   * Makes a session.
   * @param options the session's options
   * @param properties context properties of the session (for example
   *        {@link oracle.mds.internal.MDSConstants#NO_CACHE_MO_CONTENT}), or null
   * @return the session
   */
  public MDSSession createSession(SessionOptions options, Map<String, Object> properties) {
    return new MDSSession(this, options, properties);
  }

  /**
   * Returns the persistence manager over the instance's stores.
   * @return the persistence manager
   */
  public PManager getPersistenceManager() {
    return mPManager;
  }

  /**
   * Returns the instance's types.
   * @return the type manager
   */
  public TypeManager getTypeManager() {
    return mTypeManager;
  }

  /**
   * Returns the instance's file types.
   * @return the file type manager
   */
  public FileTypeManager getFileTypeManager() {
    return mFileTypeManager;
  }

  /**
   * Returns the MO cache.
   * @return the cache, or null when cache-config turns it off
   */
  public LayeredCache getCache() {
    return mCache;
  }

  /**
   * Returns the provider of the instance's shared caches.
   * @return the cache provider
   */
  public CacheProvider getCacheProvider() {
    return mCacheProvider;
  }

  /**
   * Returns the customization classes for an MO name: those of the cust-config match with the
   * longest path that contains the name.
   * @param moName the absolute MO name
   * @return the classes, or null when no match contains the name
   */
  public CustClassList getCustClassList(String moName) {
    String best = null;
    for (String path : mCustClasses.keySet()) {
      if ((path.equals("/") || moName.equals(path) || moName.startsWith(path + "/")) &&
          (best == null || path.length() > best.length())) {
        best = path;
      }
    }
    return best == null ? null : mCustClasses.get(best);
  }

  MDSCounter getGetMOWithURLCounter() {
    return mGetMOWithURLCounter;
  }

  MDSCounter getGetResourcesCounter() {
    return mGetResourcesCounter;
  }

  MDSTimer getGetMetadataOjectsTimer() {
    return mGetMetadataObjectsTimer;
  }

  MDSTimer getGetMElementTimer() {
    return mGetMElementTimer;
  }

  MDSTimer getGetDocumentMOContentTimer() {
    return mGetDocumentTimer;
  }

  /**
   * Makes a store through its (Map) constructor, from its property elements and, when
   * persistence-config has them, the retry-connection setting (a Boolean, as the database stores
   * hand it to their connection manager) and the external-change-detection settings (as the
   * database store hands them to its communicator).
   */
  private static MetadataStore createStore(MetadataStoreType storeType,
                                           PersistenceConfigType pc)
    throws MDSException {
    Map<String, Object> props = new HashMap<String, Object>();
    if (pc.getRetryConnection() != null) {
      props.put(DatabaseContext.RETRY_CONNECTION,
                Boolean.valueOf(pc.getRetryConnection().isEnabled()));
    }
    PersistenceConfigType.ExternalChangeDetection ecd = pc.getExternalChangeDetection();
    if (ecd != null) {
      props.put(DBMetadataStore.EXTERNAL_CHANGE_DETECTION, Boolean.valueOf(ecd.isEnabled()));
      props.put(DBMetadataStore.POLLING_INTERVAL_SECS, ecd.getPollingIntervalSecs());
    }
    for (PropertyType p : storeType.getProperty()) {
      props.put(p.getName(), p.getValue());
    }
    try {
      Class<?> cls = Class.forName(storeType.getClassName(), true,
                                   Thread.currentThread().getContextClassLoader());
      Constructor<?> ctor = cls.getConstructor(Map.class);
      return (MetadataStore) ctor.newInstance(props);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof MDSException) {
        throw (MDSException) e.getCause();
      }
      throw new MDSException(e.getCause(), MDSExceptionKey.CONFIG_INVALID,
                             storeType.getClassName());
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new MDSException(e, MDSExceptionKey.CONFIG_INVALID, storeType.getClassName());
    }
  }

  private static CustomizationClass createCustClass(String name) throws MDSException {
    try {
      Class<?> cls = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
      return (CustomizationClass) cls.getConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new MDSException(e, MDSExceptionKey.CONFIG_INVALID, name);
    }
  }

  private static String normalize(String path) {
    return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  private static final String NOUN = "/oracle/mds/core/MDSInstance/";

  private final InternalPManager mPManager;
  private final TypeManager mTypeManager;
  private final FileTypeManager mFileTypeManager;
  private final LayeredCache mCache;
  private final CacheProvider mCacheProvider;
  private final Map<String, CustClassList> mCustClasses =
    new LinkedHashMap<String, CustClassList>();

  private final MDSCounter mGetMOWithURLCounter =
    MDSCounter.createCounter(MDSLogLevel.NOTIFICATION, NOUN, "getMOWithURL",
                             MDSMessageKey.PERF_READ_DOCUMENT_DESC);
  private final MDSCounter mGetResourcesCounter =
    MDSCounter.createCounter(MDSLogLevel.NOTIFICATION, NOUN, "getResources",
                             MDSMessageKey.PERF_READ_DOCUMENT_DESC);
  private final MDSTimer mGetMetadataObjectsTimer =
    MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN, "getMetadataObjects",
                         MDSMessageKey.PERF_READ_DOCUMENT_DESC);
  private final MDSTimer mGetMElementTimer =
    MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN, "getMElement",
                         MDSMessageKey.PERF_READ_DOCUMENT_DESC);
  private final MDSTimer mGetDocumentTimer =
    MDSTimer.createTimer(MDSLogLevel.NOTIFICATION, NOUN, "getDocument",
                         MDSMessageKey.PERF_READ_DOCUMENT_DESC);
}
