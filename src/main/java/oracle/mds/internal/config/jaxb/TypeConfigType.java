package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type configuration: where the type definitions are found.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="type-config-type", propOrder={"typeDefinitions"})
public class TypeConfigType {
    @XmlElement(name="type-definitions")
    protected TypeDefinitionsType typeDefinitions;

    public TypeConfigType() {
        super();
    }

    /**
     * @return the type-definitions child, or null when it is absent
     */
    public TypeDefinitionsType getTypeDefinitions() {
        return typeDefinitions;
    }

    public void setTypeDefinitions(TypeDefinitionsType value) {
        this.typeDefinitions = value;
    }
}
