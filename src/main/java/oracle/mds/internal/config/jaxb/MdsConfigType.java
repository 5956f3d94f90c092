package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The mds-config root. Every child is optional, and its getter returns null when the element is
 * absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="mds-config-type", propOrder={"persistenceConfig", "custConfig", "typeConfig", 
           "cacheConfig"})
public class MdsConfigType {
    @XmlElement(name="persistence-config")
    protected PersistenceConfigType persistenceConfig;
    @XmlElement(name="cust-config")
    protected CustConfigType custConfig;
    @XmlElement(name="type-config")
    protected TypeConfigType typeConfig;
    @XmlElement(name="cache-config")
    protected CacheConfigType cacheConfig;

    public MdsConfigType() {
        super();
    }

    /**
     * @return the persistence-config child, or null
     */
    public PersistenceConfigType getPersistenceConfig() {
        return persistenceConfig;
    }

    /**
     * @return the cust-config child, or null
     */
    public CustConfigType getCustConfig() {
        return custConfig;
    }

    /**
     * @return the type-config child, or null
     */
    public TypeConfigType getTypeConfig() {
        return typeConfig;
    }

    /**
     * @return the cache-config child, or null
     */
    public CacheConfigType getCacheConfig() {
        return cacheConfig;
    }
}
