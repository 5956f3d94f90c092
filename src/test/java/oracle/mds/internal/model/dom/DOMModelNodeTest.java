/*
 * Checks that edits made through DOMModelNode change a parsed DOM and the id map of the
 * DOMModelDocument wrapping it, and that they tag the touched nodes with customization-layer user
 * data. It also checks how those tags behave on clones, imports and adoptions. Each test parses a
 * small page, wraps it in a DOMModelDocument, then wraps single elements in DOMModelNode to edit
 * them. All assertions read the user data straight off the DOM nodes under the keys
 * UserDataHandlerImpl defines.
 */
package oracle.mds.internal.model.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mds.mopart.CustomizationLayer;
import oracle.mds.naming.LocalReference;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOMModelNode's edits, the layers and flags they record, and how copies of nodes carry them.
 */
public class DOMModelNodeTest
{
    /**
     * Keys are taken from UserDataHandlerImpl, so the assertions read the same entries the edit
     * code writes.
     */
    private static final String OWNER = UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY;
    private static final String LAYERS = UserDataHandlerImpl.MODIFYING_CUSTOMIZED_LAYERS_PROPERTY;
    private static final String TIP = UserDataHandlerImpl.IS_TIP_CUSTOMIZED_PROPERTY;
    private static final String NON_TIP = UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY;

    /**
     * The two layers differ only in value; assertSame and list equality below match these exact
     * instances.
     */
    private static final CustomizationLayer SITE = layer("site"), USER = layer("user");

    /**
     * The anonymous class keeps Object's equals, so a layer list equals another only when it holds
     * these same objects.
     */
    private static CustomizationLayer layer(final String value)
    {
        return new CustomizationLayer()
        {
            public String getLayerName()
            {
                return "layer";
            }

            public String getLayerValue()
            {
                return value;
            }
        };
    }

    /**
     * Namespace awareness gives parsed nodes local names, which the namespace-based attribute
     * calls below rely on.
     */
    private static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Returns null once an id has left the map, which is how removals are checked.
     */
    private static Element find(DOMModelDocument doc, String id) throws Exception
    {
        return doc.getOrCreateIdMap().get(id);
    }

    @Test
    public void editsChangeTheDomTheIdMapAndRecordTheLayer() throws Exception
    {
        // Three id attributes (pg, b1, c1), so the map built below holds three entries.
        Document dom = parse("<page id='pg'><box id='b1'><c id='c1'/></box></page>");
        DOMModelDocument doc = new DOMModelDocument(dom, null, null, null);
        DOMModelNode page = new DOMModelNode(dom.getDocumentElement());
        assertEquals(3, doc.getOrCreateIdMap().size());

        Element added = dom.createElementNS(null, "box");
        added.setAttributeNS(null, "id", "n1");
        added.appendChild(dom.createTextNode("t"));
        // A null first argument appends at the end. The added element and its text child both get
        // SITE as owner, and id n1 becomes reachable by map and by local reference.
        page.addNode(null, new DOMModelNode(added), SITE);
        assertSame(added, dom.getDocumentElement().getLastChild());
        assertSame(SITE, added.getUserData(OWNER));
        assertSame(SITE, added.getFirstChild().getUserData(OWNER));
        assertSame(added, find(doc, "n1"));
        assertTrue(doc.findNodes(LocalReference.createLocalReference("n1")).hasNext());

        DOMModelNode box = new DOMModelNode(find(doc, "b1"));
        // Passing true makes the text a CDATA section, so "x<y" is kept as is.
        box.addText("x<y", true, USER);
        assertEquals(Node.CDATA_SECTION_NODE, box.getContent().getLastChild().getNodeType());
        // Changing the id attribute moves the map entry: b1 is gone and b2 maps to the same
        // element.
        box.setAttribute(null, null, "id", "b2", SITE);
        assertNull(find(doc, "b1"));
        assertSame(box.getContent(), find(doc, "b2"));
        // The qualified name "f:v" is stored under urn:x and read back by its local name v.
        box.setAttribute(null, "urn:x", "f:v", "1", SITE);
        assertEquals("1", box.getAttribute(null, "urn:x", "v"));
        box.removeAttribute(null, "urn:x", "v", null);
        assertFalse(box.getContent().hasAttributeNS("urn:x", "v"));
        // Layers are recorded once each, in order of first edit: addText USER gives [USER], the
        // first SITE edit gives [USER, SITE], and the second SITE edit and the null-layer removal
        // add nothing.
        assertEquals(Arrays.asList(USER, SITE), box.getContent().getUserData(LAYERS));

        DOMModelNode c1 = new DOMModelNode(find(doc, "c1"));
        // True when c1 was a child and is now removed, which also drops its id; the repeat returns
        // false since c1 is no longer there.
        assertTrue(box.removeChildNode(null, c1, doc, USER));
        assertNull(find(doc, "c1"));
        assertFalse(box.removeChildNode(null, c1, doc, USER));
        // After c1 goes, the CDATA section from addText is the box's only child, so removing it
        // leaves zero children.
        DOMTextNode cdata = new DOMTextNode((org.w3c.dom.CharacterData)box.getContent().getLastChild());
        assertTrue(box.removeChildNode(null, cdata, doc, null));
        assertEquals(0, box.getContent().getChildNodes().getLength());

        // Removing the id attribute also removes its map entry.
        box.removeAttribute(null, null, "id", null);
        assertNull(find(doc, "b2"));
    }

    @Test
    public void layerInfoAndItsCopies() throws Exception
    {
        // No ids here; the box has an element child c, a text child and an attribute v.
        Document dom = parse("<page><box v='1'><c/>text</box></page>");
        // The document object is built over dom but not kept; the checks read user data from DOM
        // nodes only.
        new DOMModelDocument(dom, null, null, null);
        Element box = (Element)dom.getDocumentElement().getFirstChild();
        DOMModelNode node = new DOMModelNode(box);
        node.setOwnerLayer(SITE);
        node.addCustomizationLayer(SITE, null);
        // The true flag marks the element's descendants as tip-customized, both the element child
        // and the text child.
        node.setCustomizationLayerInfo(null, true);
        // False on the attribute sets the non-tip flag on attribute v rather than the tip flag.
        node.setCustomizationLayerInfoOnAttribute(null, null, "v", false);
        assertEquals(Boolean.TRUE, box.getFirstChild().getUserData(TIP));
        assertEquals(Boolean.TRUE, box.getLastChild().getUserData(TIP));
        assertEquals(Boolean.TRUE, box.getAttributeNode("v").getUserData(NON_TIP));
        assertSame(SITE, box.getLastChild().getUserData(OWNER));

        // A deep clone carries owner, tip and non-tip data onto the copied element, child and
        // attribute.
        Element clone = (Element)box.cloneNode(true);
        assertSame(SITE, clone.getUserData(OWNER));
        assertEquals(Boolean.TRUE, clone.getFirstChild().getUserData(TIP));
        assertEquals(Boolean.TRUE, clone.getAttributeNode("v").getUserData(NON_TIP));
        // Adding USER to the clone leaves the original's list as [SITE], so the clone holds its
        // own list, not a shared one.
        new DOMModelNode(clone).addCustomizationLayer(USER, null);
        assertEquals(Arrays.asList(SITE), box.getUserData(LAYERS));
        assertEquals(Arrays.asList(SITE, USER), clone.getUserData(LAYERS));

        Document other = parse("<other/>");
        // Import keeps the tip flag but not the owner layer.
        Element imported = (Element)other.importNode(box, true);
        assertEquals(Boolean.TRUE, imported.getUserData(TIP));
        assertNull(imported.getUserData(OWNER));
        // Adoption keeps the tip flag and the clone's two-entry layer list.
        other.getDocumentElement().appendChild(other.adoptNode(clone));
        assertEquals(Boolean.TRUE, clone.getUserData(TIP));
        List<?> layers = (List<?>)clone.getUserData(LAYERS);
        assertEquals(2, layers.size());
    }
}
