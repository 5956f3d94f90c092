package oracle.mds.internal.config.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The customization configuration: the matches that give the customization classes of the
 * documents under a path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="cust-config-type", propOrder={"match"})
public class CustConfigType {
    // Without @XmlElement, the child element name is taken from the field name, match.
    protected List<CustomizationMatchType> match;

    public CustConfigType() {
        super();
    }

    /**
     * The getter creates the list on first use and returns the live list, in document order.
     *
     * @return the match children, never null
     */
    public List<CustomizationMatchType> getMatch() {
        if (match == null) {
            match = new ArrayList<CustomizationMatchType>();
        }
        return this.match;
    }
}
