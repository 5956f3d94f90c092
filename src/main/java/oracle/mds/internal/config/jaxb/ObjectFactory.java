/*
 * Registers this namespace's types and global elements with JAXB. Each type factory returns a new
 * empty instance. Each @XmlElementDecl method wraps a value in a JAXBElement that carries the
 * element's qualified name. JAXB uses those declarations to map root elements such as mds-config
 * to their types when unmarshalling, and callers use the same methods to wrap beans for
 * marshalling under those element names. The scoped declarations give url, file, mds and classpath
 * separate mappings inside StandaloneDefinitionsType and inside TypeDefinitionsType.
 */
package oracle.mds.internal.config.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * These are the qualified names for the element declarations below, all in the same namespace.
     * Each is built once and shared by every JAXBElement that the matching method creates.
     */
    private static final QName _MetadataStore_QNAME = new QName("http://xmlns.oracle.com/mds/config", "metadata-store");
    private static final QName _FileTypeConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "file-type-config");
    private static final QName _EventNotification_QNAME = new QName("http://xmlns.oracle.com/mds/config", "event-notification");
    private static final QName _MdsConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "mds-config");
    private static final QName _MdsComponentConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "mds-component-config");
    private static final QName _CustConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "cust-config");
    private static final QName _CacheConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "cache-config");
    private static final QName _PersistenceConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "persistence-config");
    private static final QName _TypeConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "type-config");
    private static final QName _UntypedDependencyConfig_QNAME = new QName("http://xmlns.oracle.com/mds/config", "untyped-dependency-config");
    /**
     * Both definitions containers use the last four local names. The TypeDefinitionsType methods
     * reuse these constants because a QName is only a namespace and a local part. The scope
     * argument, not the name, tells the two uses apart.
     */
    private static final QName _StandaloneDefinitionsTypeClasspath_QNAME = new QName("http://xmlns.oracle.com/mds/config", "classpath");
    private static final QName _StandaloneDefinitionsTypeUrl_QNAME = new QName("http://xmlns.oracle.com/mds/config", "url");
    private static final QName _StandaloneDefinitionsTypeFile_QNAME = new QName("http://xmlns.oracle.com/mds/config", "file");
    private static final QName _StandaloneDefinitionsTypeMds_QNAME = new QName("http://xmlns.oracle.com/mds/config", "mds");

    /**
     * The factory holds no state, so one instance can serve any number of callers and its methods
     * can be called in any order.
     */
    public ObjectFactory() {
    }

    /**
     * Nested classes are reached through their outer class, for example
     * PersistenceConfigType.ExternalChangeDetection. Each call returns a new instance whose fields
     * are at their Java defaults, null or false, until set.
     */
    public PersistenceConfigType.ExternalChangeDetection createPersistenceConfigTypeExternalChangeDetection() {
        return new PersistenceConfigType.ExternalChangeDetection();
    }

    public MetadataStoreUsage.Label createMetadataStoreUsageLabel() {
        return new MetadataStoreUsage.Label();
    }

    /**
     * Top-level type factories follow the same pattern: a no-argument constructor call, with no
     * values filled in and nothing cached or reused between calls.
     */
    public MdsConfigType createMdsConfigType() {
        return new MdsConfigType();
    }

    public FileTypeConfigType createFileTypeConfigType() {
        return new FileTypeConfigType();
    }

    public EventMatchType createEventMatchType() {
        return new EventMatchType();
    }

    public CustConfigType createCustConfigType() {
        return new CustConfigType();
    }

    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    public DependencyConfigType createDependencyConfigType() {
        return new DependencyConfigType();
    }

    public FileExtType createFileExtType() {
        return new FileExtType();
    }

    public CustomizationMatchType createCustomizationMatchType() {
        return new CustomizationMatchType();
    }

    public PersistenceConfigType createPersistenceConfigType() {
        return new PersistenceConfigType();
    }

    public StandaloneDefinitionsType createStandaloneDefinitionsType() {
        return new StandaloneDefinitionsType();
    }

    public DependencyMatchType createDependencyMatchType() {
        return new DependencyMatchType();
    }

    public NamespaceElem createNamespaceElem() {
        return new NamespaceElem();
    }

    public MdsComponentConfigType createMdsComponentConfigType() {
        return new MdsComponentConfigType();
    }

    public LocalUniqueAttributesType createLocalUniqueAttributesType() {
        return new LocalUniqueAttributesType();
    }

    public MetadataStoreUsage createMetadataStoreUsage() {
        return new MetadataStoreUsage();
    }

    public MetadataStoreType createMetadataStoreType() {
        return new MetadataStoreType();
    }

    public CacheConfigType createCacheConfigType() {
        return new CacheConfigType();
    }

    public TypeConfigType createTypeConfigType() {
        return new TypeConfigType();
    }

    public ClassType createClassType() {
        return new ClassType();
    }

    public TypeDefinitionsType createTypeDefinitionsType() {
        return new TypeDefinitionsType();
    }

    public MatchType createMatchType() {
        return new MatchType();
    }

    public EventNotificationType createEventNotificationType() {
        return new EventNotificationType();
    }

    public PersistenceConfigType.MetadataStoreUsages createPersistenceConfigTypeMetadataStoreUsages() {
        return new PersistenceConfigType.MetadataStoreUsages();
    }

    public PersistenceConfigType.RetryConnection createPersistenceConfigTypeRetryConnection() {
        return new PersistenceConfigType.RetryConnection();
    }

    public PersistenceConfigType.MetadataNamespaces createPersistenceConfigTypeMetadataNamespaces() {
        return new PersistenceConfigType.MetadataNamespaces();
    }

    public MetadataStoreUsage.DocumentCache createMetadataStoreUsageDocumentCache() {
        return new MetadataStoreUsage.DocumentCache();
    }

    public LocalUniqueAttributesType.LocalUniqueAttribute createLocalUniqueAttributesTypeLocalUniqueAttribute() {
        return new LocalUniqueAttributesType.LocalUniqueAttribute();
    }

    public FileExtType.FileType createFileExtTypeFileType() {
        return new FileExtType.FileType();
    }

    public PersistenceConfigType.ReadOnlyMode createPersistenceConfigTypeReadOnlyMode() {
        return new PersistenceConfigType.ReadOnlyMode();
    }

    public NamespaceElem.NamespaceRestriction createNamespaceElemNamespaceRestriction() {
        return new NamespaceElem.NamespaceRestriction();
    }

    public PersistenceConfigType.AutoPurge createPersistenceConfigTypeAutoPurge() {
        return new PersistenceConfigType.AutoPurge();
    }

    /**
     * This is a global element, so the scope argument is null. metadata-store can therefore appear
     * as a document root and unmarshal into a JAXBElement whose getValue() returns the
     * MetadataStoreType.
     */
    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="metadata-store")
    public JAXBElement<MetadataStoreType> createMetadataStore(MetadataStoreType value) {
        return new JAXBElement<MetadataStoreType>(_MetadataStore_QNAME, MetadataStoreType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="file-type-config")
    public JAXBElement<FileTypeConfigType> createFileTypeConfig(FileTypeConfigType value) {
        return new JAXBElement<FileTypeConfigType>(_FileTypeConfig_QNAME, FileTypeConfigType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="event-notification")
    public JAXBElement<EventNotificationType> createEventNotification(EventNotificationType value) {
        return new JAXBElement<EventNotificationType>(_EventNotification_QNAME, EventNotificationType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="mds-config")
    public JAXBElement<MdsConfigType> createMdsConfig(MdsConfigType value) {
        return new JAXBElement<MdsConfigType>(_MdsConfig_QNAME, MdsConfigType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="mds-component-config")
    public JAXBElement<MdsComponentConfigType> createMdsComponentConfig(MdsComponentConfigType value) {
        return new JAXBElement<MdsComponentConfigType>(_MdsComponentConfig_QNAME, MdsComponentConfigType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="cust-config")
    public JAXBElement<CustConfigType> createCustConfig(CustConfigType value) {
        return new JAXBElement<CustConfigType>(_CustConfig_QNAME, CustConfigType.class, null, value);
    }

    /**
     * Use this together with createCacheConfigType(): build the bean, set its fields, then pass it
     * here to get an element JAXB can marshal under the cache-config name.
     */
    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="cache-config")
    public JAXBElement<CacheConfigType> createCacheConfig(CacheConfigType value) {
        return new JAXBElement<CacheConfigType>(_CacheConfig_QNAME, CacheConfigType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="persistence-config")
    public JAXBElement<PersistenceConfigType> createPersistenceConfig(PersistenceConfigType value) {
        return new JAXBElement<PersistenceConfigType>(_PersistenceConfig_QNAME, PersistenceConfigType.class, null, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="type-config")
    public JAXBElement<TypeConfigType> createTypeConfig(TypeConfigType value) {
        return new JAXBElement<TypeConfigType>(_TypeConfig_QNAME, TypeConfigType.class, null, value);
    }

    /**
     * The element name and the bound class differ here. untyped-dependency-config carries a
     * DependencyConfigType, so code looking for this element must match on the QName rather than
     * on the value's class.
     */
    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="untyped-dependency-config")
    public JAXBElement<DependencyConfigType> createUntypedDependencyConfig(DependencyConfigType value) {
        return new JAXBElement<DependencyConfigType>(_UntypedDependencyConfig_QNAME, DependencyConfigType.class, null, value);
    }

    /**
     * This is a scoped declaration: the third argument names StandaloneDefinitionsType, so the
     * mapping applies only when classpath occurs inside that type. The value is the element's text
     * as a plain String, not parsed further.
     */
    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="classpath", scope=StandaloneDefinitionsType.class)
    public JAXBElement<String> createStandaloneDefinitionsTypeClasspath(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeClasspath_QNAME, String.class, StandaloneDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="url", scope=StandaloneDefinitionsType.class)
    public JAXBElement<String> createStandaloneDefinitionsTypeUrl(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeUrl_QNAME, String.class, StandaloneDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="file", scope=StandaloneDefinitionsType.class)
    public JAXBElement<String> createStandaloneDefinitionsTypeFile(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeFile_QNAME, String.class, StandaloneDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="mds", scope=StandaloneDefinitionsType.class)
    public JAXBElement<String> createStandaloneDefinitionsTypeMds(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeMds_QNAME, String.class, StandaloneDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="url", scope=TypeDefinitionsType.class)
    public JAXBElement<String> createTypeDefinitionsTypeUrl(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeUrl_QNAME, String.class, TypeDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="classpath", scope=TypeDefinitionsType.class)
    public JAXBElement<String> createTypeDefinitionsTypeClasspath(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeClasspath_QNAME, String.class, TypeDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="file", scope=TypeDefinitionsType.class)
    public JAXBElement<String> createTypeDefinitionsTypeFile(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeFile_QNAME, String.class, TypeDefinitionsType.class, value);
    }

    @XmlElementDecl(namespace="http://xmlns.oracle.com/mds/config", name="mds", scope=TypeDefinitionsType.class)
    public JAXBElement<String> createTypeDefinitionsTypeMds(String value) {
        return new JAXBElement<String>(_StandaloneDefinitionsTypeMds_QNAME, String.class, TypeDefinitionsType.class, value);
    }
}
