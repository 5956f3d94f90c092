package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The untyped-dependency-config element. Nothing reads its content, so it binds no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="dependency-config-type")
public class DependencyConfigType {

    public DependencyConfigType() {
        super();
    }
}
