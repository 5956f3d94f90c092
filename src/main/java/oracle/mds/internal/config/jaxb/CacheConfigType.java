/*
 * A plain JAXB bean for cache-config-type with two optional numbers, a size limit in kilobytes and
 * a time to live in minutes; the empty propOrder lets the two elements appear in either order.
 */
package oracle.mds.internal.config.jaxb;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="cache-config-type", propOrder={})
public class CacheConfigType {
    // The getters return the raw field, so a missing element reads as null and the declared
    // default is not substituted.
    @XmlElement(name="max-size-kb", defaultValue="-1")
    protected BigInteger maxSizeKb;
    @XmlElement(name="minutes-to-live", defaultValue="0")
    protected BigInteger minutesToLive;

    public CacheConfigType() {
        super();
    }

    public BigInteger getMaxSizeKb() {
        return maxSizeKb;
    }

    public void setMaxSizeKb(BigInteger value) {
        this.maxSizeKb = value;
    }

    public BigInteger getMinutesToLive() {
        return minutesToLive;
    }

    public void setMinutesToLive(BigInteger value) {
        this.minutesToLive = value;
    }
}
