/*
 * A JAXB binding for type-definitions-type, a sequence of mds, file, url and classpath child
 * elements in any mix and count. They are kept together in one list so their document order
 * survives a round trip.
 */
package oracle.mds.internal.config.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="type-definitions-type", propOrder={"urlOrMdsOrFile"})
public class TypeDefinitionsType {
    @XmlElementRefs({@XmlElementRef(name="mds", namespace="http://xmlns.oracle.com/mds/config", type=JAXBElement.class), 
                    @XmlElementRef(name="file", namespace="http://xmlns.oracle.com/mds/config", type=JAXBElement.class), 
                    @XmlElementRef(name="url", namespace="http://xmlns.oracle.com/mds/config", type=JAXBElement.class), 
                    @XmlElementRef(name="classpath", namespace="http://xmlns.oracle.com/mds/config", type=JAXBElement.class)})
    protected List<JAXBElement<String>> urlOrMdsOrFile;

    public TypeDefinitionsType() {
        super();
    }

    // The list is live and created lazily. Tell the entry kinds apart with
    // getName().getLocalPart(), and build new entries with the TypeDefinitionsType methods of
    // ObjectFactory so that their scope matches.
    public List<JAXBElement<String>> getUrlOrMdsOrFile() {
        if (urlOrMdsOrFile == null) {
            urlOrMdsOrFile = new ArrayList<JAXBElement<String>>();
        }
        return this.urlOrMdsOrFile;
    }
}
