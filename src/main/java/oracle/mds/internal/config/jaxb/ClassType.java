package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A class named by its fully qualified name, such as a customization class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="class-type")
public class ClassType {
    @XmlAttribute(required=true)
    protected String name;

    public ClassType() {
        super();
    }

    /**
     * @return the name attribute, the fully qualified class name
     */
    public String getName() {
        return name;
    }
}
