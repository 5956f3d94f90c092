package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A match of an untyped-dependency-config. Nothing reads its content, so it binds no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="dependency-match-type")
public class DependencyMatchType {

    public DependencyMatchType() {
        super();
    }
}
