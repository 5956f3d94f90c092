package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A match of an event-notification. Nothing reads its content, so it binds no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="event-match-type")
public class EventMatchType {

    public EventMatchType() {
        super();
    }
}
