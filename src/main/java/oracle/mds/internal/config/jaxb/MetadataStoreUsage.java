package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named store: the id that namespaces refer to and the metadata-store that is built for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="", propOrder={"metadataStore"})
public class MetadataStoreUsage {
    @XmlElement(name="metadata-store")
    protected MetadataStoreType metadataStore;
    @XmlAttribute(required=true)
    protected String id;

    public MetadataStoreUsage() {
        super();
    }

    /**
     * @return the metadata-store child, or null when it is absent
     */
    public MetadataStoreType getMetadataStore() {
        return metadataStore;
    }

    /**
     * @return the id attribute
     */
    public String getId() {
        return id;
    }

    /**
     * A label of a store usage. Nothing reads its content, so it binds no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class Label {

        public Label() {
            super();
        }
    }

    /**
     * The document cache of a store usage. Nothing reads its content, so it binds no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class DocumentCache {

        public DocumentCache() {
            super();
        }
    }
}
