package oracle.mds.internal.config.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A store to build: the class name of the store and the properties handed to its (Map)
 * constructor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="metadata-store-type", propOrder={"property"})
public class MetadataStoreType {
    // Without @XmlElement, the child element name is taken from the field name, property.
    protected List<PropertyType> property;
    @XmlAttribute(name="class-name", required=true)
    protected String className;

    public MetadataStoreType() {
        super();
    }

    /**
     * The getter creates the list on first use and returns the live list, in document order.
     *
     * @return the property children, never null
     */
    public List<PropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

    /**
     * @return the class-name attribute, the fully qualified class of the store
     */
    public String getClassName() {
        return className;
    }
}
