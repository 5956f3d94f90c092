/*
 * Unmarshals the mds-config.xml resource with a JAXB context built from ObjectFactory's package,
 * unwraps the root into MdsConfigType, and checks each section: namespaces and store usage,
 * customization matches, type definitions and cache settings.
 */
package oracle.mds.internal.config.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.junit.Test;

/**
 * An mds-config document unmarshals through ObjectFactory with every value read
 * back.
 */
public class MdsConfigParseTest {

    @Test
    public void testMdsConfigParses() throws Exception {
        // The context path is a package name, so JAXB finds the bound classes through that
        // package's ObjectFactory.
        JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        Object root;
        // The resource is resolved relative to this class's package, and try-with-resources closes
        // the stream once unmarshalling ends.
        try (InputStream in = getClass().getResourceAsStream("mds-config.xml")) {
            root = ctx.createUnmarshaller().unmarshal(in);
        }
        // The unmarshalled root is a JAXBElement, and its value holds the MdsConfigType.
        MdsConfigType config = (MdsConfigType)((JAXBElement<?>)root).getValue();

        PersistenceConfigType pc = config.getPersistenceConfig();
        NamespaceElem ns = pc.getMetadataNamespaces().getNamespace().get(0);
        assertEquals("/", ns.getPath());
        assertEquals("fileStore", ns.getMetadataStoreUsage());
        // This usage's id equals the namespace's metadata-store-usage value checked above, which
        // is what ties the namespace to its store.
        MetadataStoreUsage usage = pc.getMetadataStoreUsages().getMetadataStoreUsage().get(0);
        assertEquals("fileStore", usage.getId());
        MetadataStoreType store = usage.getMetadataStore();
        assertEquals("oracle.mds.persistence.stores.file.FileMetadataStore", store.getClassName());
        PropertyType prop = store.getProperty().get(0);
        assertEquals("metadata-path", prop.getName());
        assertEquals("/tmp/mds", prop.getValue());
        assertTrue(pc.getExternalChangeDetection().isEnabled());
        assertEquals(BigInteger.valueOf(5), pc.getExternalChangeDetection().getPollingIntervalSecs());
        assertTrue(pc.getRetryConnection().isEnabled());

        CustomizationMatchType match = config.getCustConfig().getMatch().get(0);
        assertEquals("/", match.getPath());
        assertEquals(2, match.getCustomizationClass().size());
        assertEquals("example.SiteCC", match.getCustomizationClass().get(0).getName());
        assertEquals("example.UserCC", match.getCustomizationClass().get(1).getName());

        // Type definitions come back as one mixed list of JAXBElements in document order: the
        // element's local name gives the source kind and its value gives the schema location.
        List<JAXBElement<String>> defs = config.getTypeConfig().getTypeDefinitions().getUrlOrMdsOrFile();
        assertEquals(2, defs.size());
        assertEquals("mds", defs.get(0).getName().getLocalPart());
        assertEquals("/types/page.xsd", defs.get(0).getValue());
        assertEquals("classpath", defs.get(1).getName().getLocalPart());
        assertEquals("types/other.xsd", defs.get(1).getValue());

        assertEquals(BigInteger.valueOf(1024), config.getCacheConfig().getMaxSizeKb());
        assertEquals(BigInteger.TEN, config.getCacheConfig().getMinutesToLive());
    }
}
