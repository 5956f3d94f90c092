package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Standalone type definitions. Nothing reads its content, so it binds no children; the scoped classpath, url, file and mds declarations of ObjectFactory stay unused.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="standalone-definitions-type")
public class StandaloneDefinitionsType {

    public StandaloneDefinitionsType() {
        super();
    }
}
