/*
 * A JAXB binding for persistence-config-type: an outer bean holding up to six optional child
 * settings, each mapped to an anonymous nested type. JAXB reads and writes all of them directly
 * through the fields, in the fixed propOrder sequence. The two list holders hand out live, lazily
 * created lists that callers fill in place. The four setting holders expose attributes, and
 * ExternalChangeDetection also supplies a 30-second polling default from its getter. A null child
 * means the element was absent, and it is left out when marshalling.
 */
package oracle.mds.internal.config.jaxb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of child elements on output, so reordering the names here changes the
 * XML that is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="persistence-config-type", propOrder={"metadataNamespaces", "metadataStoreUsages", 
           "externalChangeDetection", "autoPurge", "readOnlyMode", "retryConnection"})
public class PersistenceConfigType {
    @XmlElement(name="metadata-namespaces")
    protected PersistenceConfigType.MetadataNamespaces metadataNamespaces;
    @XmlElement(name="metadata-store-usages")
    protected PersistenceConfigType.MetadataStoreUsages metadataStoreUsages;
    @XmlElement(name="external-change-detection")
    protected PersistenceConfigType.ExternalChangeDetection externalChangeDetection;
    @XmlElement(name="auto-purge")
    protected PersistenceConfigType.AutoPurge autoPurge;
    @XmlElement(name="read-only-mode")
    protected PersistenceConfigType.ReadOnlyMode readOnlyMode;
    @XmlElement(name="retry-connection")
    protected PersistenceConfigType.RetryConnection retryConnection;

    public PersistenceConfigType() {
        super();
    }

    public PersistenceConfigType.MetadataNamespaces getMetadataNamespaces() {
        return metadataNamespaces;
    }

    public void setMetadataNamespaces(PersistenceConfigType.MetadataNamespaces value) {
        this.metadataNamespaces = value;
    }

    public PersistenceConfigType.MetadataStoreUsages getMetadataStoreUsages() {
        return metadataStoreUsages;
    }

    public void setMetadataStoreUsages(PersistenceConfigType.MetadataStoreUsages value) {
        this.metadataStoreUsages = value;
    }

    public PersistenceConfigType.ExternalChangeDetection getExternalChangeDetection() {
        return externalChangeDetection;
    }

    public void setExternalChangeDetection(PersistenceConfigType.ExternalChangeDetection value) {
        this.externalChangeDetection = value;
    }

    public PersistenceConfigType.AutoPurge getAutoPurge() {
        return autoPurge;
    }

    public void setAutoPurge(PersistenceConfigType.AutoPurge value) {
        this.autoPurge = value;
    }

    public PersistenceConfigType.ReadOnlyMode getReadOnlyMode() {
        return readOnlyMode;
    }

    public void setReadOnlyMode(PersistenceConfigType.ReadOnlyMode value) {
        this.readOnlyMode = value;
    }

    public PersistenceConfigType.RetryConnection getRetryConnection() {
        return retryConnection;
    }

    public void setRetryConnection(PersistenceConfigType.RetryConnection value) {
        this.retryConnection = value;
    }

    // Each nested class uses an empty type name because it maps an anonymous complex type that
    // exists only under its parent element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class AutoPurge {
        /**
         * The attribute is marked required but stored as a BigInteger. A document that lacks the
         * attribute leaves the field null unless schema validation rejects the document first.
         */
        @XmlAttribute(name="seconds-to-live", required=true)
        protected BigInteger secondsToLive;

        public AutoPurge() {
            super();
        }

        public BigInteger getSecondsToLive() {
            return secondsToLive;
        }

        public void setSecondsToLive(BigInteger value) {
            this.secondsToLive = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class ExternalChangeDetection {
        /**
         * This is a primitive boolean, so an instance that was never set, or never populated from
         * XML, reports false.
         */
        @XmlAttribute(required=true)
        protected boolean enabled;
        @XmlAttribute(name="polling-interval-secs")
        @XmlSchemaType(name="nonNegativeInteger")
        protected BigInteger pollingIntervalSecs;

        public ExternalChangeDetection(){

        }
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }

        /**
         * When the field is null, this returns a new BigInteger of 30 on each call, so callers
         * cannot tell null from an explicit 30. Compare the values with equals. Marshalling reads
         * the field, so only an explicit value is written out.
         */
        public BigInteger getPollingIntervalSecs() {
            if (pollingIntervalSecs == null) {
                return new BigInteger("30");
            } else {
                return pollingIntervalSecs;
            }
        }

        /**
         * Passing null restores the 30-second default. The nonNegativeInteger schema type is not
         * checked here, so any value is stored as given.
         */
        public void setPollingIntervalSecs(BigInteger value) {
            this.pollingIntervalSecs = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="", propOrder={"namespace"})
    public static class MetadataNamespaces {
        protected List<NamespaceElem> namespace;

        public MetadataNamespaces() {
            super();
        }

        // There is no setter. The field is created on the first call, and callers add
        // NamespaceElem entries directly to the returned live list. An absent element and an empty
        // one both read as an empty list.
        public List<NamespaceElem> getNamespace() {
            if (namespace == null) {
                namespace = new ArrayList<NamespaceElem>();
            }
            return this.namespace;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="", propOrder={"metadataStoreUsage"})
    public static class MetadataStoreUsages {
        @XmlElement(name="metadata-store-usage")
        protected List<MetadataStoreUsage> metadataStoreUsage;

        public MetadataStoreUsages() {
            super();
        }

        // This follows the same lazy, live-list contract as getNamespace(). Each entry is
        // marshalled as one metadata-store-usage element, in list order.
        public List<MetadataStoreUsage> getMetadataStoreUsage() {
            if (metadataStoreUsage == null) {
                metadataStoreUsage = new ArrayList<MetadataStoreUsage>();
            }
            return this.metadataStoreUsage;
        }
    }

    // ReadOnlyMode and RetryConnection have the same shape: one required enabled attribute, held
    // in a primitive boolean that defaults to false.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class ReadOnlyMode {
        @XmlAttribute(required=true)
        protected boolean enabled;

        public ReadOnlyMode() {
            super();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class RetryConnection {
        @XmlAttribute(required=true)
        protected boolean enabled;

        public RetryConnection() {
            super();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }
    }
}
