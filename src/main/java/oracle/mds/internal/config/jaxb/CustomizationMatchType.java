package oracle.mds.internal.config.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One match of a cust-config: the path it covers and its customization classes, in layer order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="customization-match-type", propOrder={"customizationClass"})
public class CustomizationMatchType {
    @XmlElement(name="customization-class")
    protected List<ClassType> customizationClass;
    @XmlAttribute(required=true)
    protected String path;

    public CustomizationMatchType() {
        super();
    }

    /**
     * The getter creates the list on first use and returns the live list, in document order.
     *
     * @return the customization-class children, never null
     */
    public List<ClassType> getCustomizationClass() {
        if (customizationClass == null) {
            customizationClass = new ArrayList<ClassType>();
        }
        return this.customizationClass;
    }

    /**
     * @return the path attribute
     */
    public String getPath() {
        return path;
    }
}
