package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The event-notification element. Nothing reads its content, so it binds no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="event-notification-type")
public class EventNotificationType {

    public EventNotificationType() {
        super();
    }
}
