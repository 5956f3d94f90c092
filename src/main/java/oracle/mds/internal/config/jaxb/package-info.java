/**
 * Without the qualified element form, children in the config namespace do not match the bound
 * properties and are silently left null.
 */
@XmlSchema(namespace="http://xmlns.oracle.com/mds/config", elementFormDefault=XmlNsForm.QUALIFIED)
package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
