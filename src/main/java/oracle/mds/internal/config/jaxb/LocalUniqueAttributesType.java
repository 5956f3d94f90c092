package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The attributes that are unique within a document. Nothing reads its content, so it binds no
 * children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="local-unique-attributes-type")
public class LocalUniqueAttributesType {

    public LocalUniqueAttributesType() {
        super();
    }

    /**
     * One locally unique attribute. It binds no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class LocalUniqueAttribute {

        public LocalUniqueAttribute() {
            super();
        }
    }
}
