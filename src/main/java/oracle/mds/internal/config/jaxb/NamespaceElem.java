package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One namespace of metadata-namespaces: the path it covers and the id of the
 * metadata-store-usage that holds its documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="")
public class NamespaceElem {
    @XmlAttribute(required=true)
    protected String path;
    /**
     * The id of a metadata-store-usage of the same persistence-config.
     */
    @XmlAttribute(name="metadata-store-usage", required=true)
    protected String metadataStoreUsage;

    public NamespaceElem() {
        super();
    }

    /**
     * @return the path attribute, such as "/"
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the metadata-store-usage attribute, the id of a store usage
     */
    public String getMetadataStoreUsage() {
        return metadataStoreUsage;
    }

    /**
     * A restriction of a namespace. Nothing reads its content, so it binds no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class NamespaceRestriction {

        public NamespaceRestriction() {
            super();
        }
    }
}
