package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A name and value pair, such as a store property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="property-type")
public class PropertyType {
    @XmlAttribute(required=true)
    protected String name;
    @XmlAttribute(required=true)
    protected String value;

    public PropertyType() {
        super();
    }

    /**
     * @return the name attribute
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value attribute
     */
    public String getValue() {
        return value;
    }
}
