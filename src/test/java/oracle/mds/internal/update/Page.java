/*
 * Gives tests one XML page with its type manager, a DOM model over it and an empty ChangeList,
 * plus helpers that edit the DOM and report each edit to the list as the matching event. insert,
 * setAttr, removeAttr and setText change the DOM first and report after; delete reports first,
 * with the node's position and parent, and only then detaches it; move is a delete then an insert.
 * events and describe turn the list into one short line per event, so tests can compare whole
 * lists. The TypeManager is built from page.xsd on the classpath the first time types() is called
 * and reused after that.
 */
package oracle.mds.internal.update;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mds.internal.config.jaxb.TypeConfigType;
import oracle.mds.internal.config.jaxb.TypeDefinitionsType;

import oracle.mds.internal.model.ModelNode;
import oracle.mds.internal.model.dom.DOMModelAttribute;
import oracle.mds.internal.model.dom.DOMModelDocument;
import oracle.mds.internal.model.dom.DOMModelFactory;
import oracle.mds.internal.model.event.ChangeEvent;
import oracle.mds.internal.model.event.DeleteEvent;
import oracle.mds.internal.model.event.InsertEvent;
import oracle.mds.internal.model.event.ModifyAttributeEvent;
import oracle.mds.internal.model.event.RemoveAttributeEvent;
import oracle.mds.internal.model.event.SiblingNodesReferencingEvent;
import oracle.mds.internal.model.event.SimpleBasedTextNodeEvent;
import oracle.mds.internal.model.event.TextNodeModifiedEvent;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A DOM page and a change list, edited the way a caller does: each DOM edit is reported to the
 * list as an event (a delete before the node leaves the DOM, the others after the change).
 */
class Page
{
    /** The page used by the tests, with ids on some elements and not on others. */
    static final String XML = "<page id='pg'>\n  <box id='b1'><c id='c1' v='0'/><c/></box>\n" +
        "  <box><label>Hi</label><c/></box>\n  <p id='P'/><q/>\n  <z id='Z'/>\n</page>";

    /** The page's types (page.xsd): label is simple typed, id is of type xsd:ID. */
    static TypeManager types() throws Exception
    {
        if (sTypes == null)
        {
            TypeDefinitionsType defs = new TypeDefinitionsType();
            // The type definitions name page.xsd through a classpath entry in the MDS config
            // namespace.
            defs.getUrlOrMdsOrFile().add(new JAXBElement<String>(
                new QName("http://xmlns.oracle.com/mds/config", "classpath"), String.class,
                "oracle/mds/internal/update/page.xsd"));
            TypeConfigType config = new TypeConfigType();
            config.setTypeDefinitions(defs);
            sTypes = TypeManager.createTypeManager(config, null);
        }
        return sTypes;
    }

    Page() throws Exception
    {
        this(XML, types());
    }

    Page(String xml, TypeManager typeMgr) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Parsed namespace aware, so parsed nodes carry local names and namespace URIs, matching
        // the NS methods the helpers use.
        dbf.setNamespaceAware(true);
        mDom = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        mModel = new DOMModelDocument(mDom, null, typeMgr, null);
        mList = new ChangeList();
        // Brittle references raise no exception by default; tests that check them switch it on.
        mList.setNoExceptionForBrittleXpath(true);
    }

    /** The element with this id, or the first element with this tag. */
    Element el(String idOrTag)
    {
        // An id goes through the model's id map first; an id-less element falls back to its tag,
        // so el of q returns the first q in document order.
        Element e = mModel.getOrCreateIdMap().get(idOrTag);
        return (e != null) ? e : (Element)mDom.getElementsByTagName(idOrTag).item(0);
    }

    /** The next element sibling. */
    static Element next(Node n)
    {
        // Skips the whitespace text between elements; returns null when no element follows.
        Node s = n.getNextSibling();
        while (s != null && s.getNodeType() != Node.ELEMENT_NODE)
        {
            s = s.getNextSibling();
        }
        return (Element)s;
    }

    Element make(String tag, String id)
    {
        // A detached element with no namespace and an optional id; it joins the page only through
        // insert or a direct DOM call.
        Element e = mDom.createElementNS(null, tag);
        if (id != null)
        {
            e.setAttributeNS(null, "id", id);
        }
        return e;
    }

    ModelNode wrap(Node n)
    {
        return mModel.getModelNode(n);
    }

    DOMModelDocument at(Node parent)
    {
        // The model document rooted at the parent, which each event takes as its context.
        return mModel.getDocumentRootedAt(parent);
    }

    ChangeEvent insert(Node node, Node parent, Node before) throws Exception
    {
        // DOM first, so the event sees the node in its new place; a null before appends.
        parent.insertBefore(node, before);
        return mList.addEvent(new InsertEvent(wrap(node), at(parent), mFactory));
    }

    ChangeEvent delete(Node node) throws Exception
    {
        Node parent = node.getParentNode();
        int pos = 0;
        // pos counts the node itself, so it is one-based: a first child gives 1.
        for (Node n = node; n != null; n = n.getPreviousSibling())
        {
            pos++;
        }
        // The event is built and added while the node is still attached, so the list can read its
        // place and ancestors; the node is removed only after.
        ChangeEvent ev = mList.addEvent(new DeleteEvent(wrap(node), pos, at(parent), mFactory));
        parent.removeChild(node);
        return ev;
    }

    ChangeEvent move(Node node, Node parent, Node before) throws Exception
    {
        // Reported as two edits; the list merges them into a MOVE.
        delete(node);
        return insert(node, parent, before);
    }

    ChangeEvent setAttr(Element e, String qname, String ns, String value) throws Exception
    {
        // The prefix is cut off for the local name: with f:w, idx is 1 and local is w; with no
        // colon, idx is -1 and local is the whole name.
        int idx = qname.indexOf(':');
        String local = qname.substring(idx + 1);
        // Read before the set; null when absent, which describe prints as old=null.
        String old = e.hasAttributeNS(ns, local) ? e.getAttributeNS(ns, local) : null;
        e.setAttributeNS(ns, qname, value);
        return mList.addEvent(modifyEvent(e, qname, ns, value, old));
    }

    ModifyAttributeEvent modifyEvent(Element e, String qname, String ns, String value, String old)
    {
        // Looked up after the set, by local name, so the node already holds the new value.
        Attr a = e.getAttributeNodeNS(ns, qname.substring(qname.indexOf(':') + 1));
        return new ModifyAttributeEvent(wrap(e), new DOMModelAttribute(a), at(e.getParentNode()),
                                        mFactory, value, old);
    }

    ChangeEvent removeAttr(Element e, String local, String ns) throws Exception
    {
        // Taken before removal so the event can still name the attribute.
        Attr a = e.getAttributeNodeNS(ns, local);
        e.removeAttributeNode(a);
        return mList.addEvent(new RemoveAttributeEvent(wrap(e), new DOMModelAttribute(a),
                                                       at(e.getParentNode()), mFactory));
    }

    ChangeEvent setText(Node text, String value) throws Exception
    {
        text.setNodeValue(value);
        return mList.addEvent(new TextNodeModifiedEvent(wrap(text), at(text.getParentNode()),
                                                        mFactory, value));
    }

    /** The snapshot of the insert at this index of the list. */
    Element snapshot(int index)
    {
        // Throws ClassCastException if the event at that index is not an insert.
        return (Element)((InsertEvent)mList.getChangeEventList().get(index)).getSnapshotNode().getContent();
    }

    /** The list, one short line per event. */
    List<String> events()
    {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < mList.getChangeEventList().size(); i++)
        {
            out.add(describe(mList.getChangeEventList().get(i)));
        }
        return out;
    }

    static String describe(ChangeEvent ev)
    {
        // The line starts with the event type's name, with any _EVENT suffix dropped.
        StringBuilder sb = new StringBuilder(ev.getType().name().replace("_EVENT", ""));
        Object src = ev.getSource();
        if (src instanceof ModelNode)
        {
            // The source is named by name below: an id, a tag or quoted text.
            sb.append(' ').append(name((Node)((ModelNode)src).getContent()));
        }
        if (ev instanceof SiblingNodesReferencingEvent)
        {
            SiblingNodesReferencingEvent s = (SiblingNodesReferencingEvent)ev;
            String rel = s.getChosenRelationship();
            // Only once a relationship is chosen: parent adds the child position, as in
            // parent:last; any other adds the reference, as in after:P; then the referenced node
            // type, such as NON_TIP.
            if (rel != null)
            {
                sb.append(' ').append(rel).append(':');
                sb.append("parent".equals(rel) ? s.getChildPosition() : String.valueOf(s.getChosenRelatedNodeReference()));
                sb.append(' ').append(s.getReferencedNodeType());
            }
        }
        if (ev instanceof ModifyAttributeEvent)
        {
            ModifyAttributeEvent m = (ModifyAttributeEvent)ev;
            sb.append(' ').append(m.getAttributeQName()).append('=').append(m.getAttributeValue())
              .append(" old=").append(m.getOldValue());
        }
        if (ev instanceof RemoveAttributeEvent)
        {
            sb.append(' ').append(((RemoveAttributeEvent)ev).getAttributeQName());
        }
        if (ev instanceof SimpleBasedTextNodeEvent)
        {
            SimpleBasedTextNodeEvent t = (SimpleBasedTextNodeEvent)ev;
            sb.append(' ').append(t.getMutationType()).append("='").append(t.getModifiedValue()).append('\'');
        }
        if (ev instanceof TextNodeModifiedEvent)
        {
            sb.append(" '").append(((TextNodeModifiedEvent)ev).getModifiedValue()).append('\'');
        }
        // OpaqueEvents are never tagged; on others MARKED shows an event marked deleted, as a
        // delete of an ancestor does.
        if (!(ev instanceof oracle.mds.internal.model.event.OpaqueEvent) && ev.isMarkedDeleted())
        {
            sb.append(" MARKED");
        }
        return sb.toString();
    }

    /** The id of an element, else its tag; text as its content. */
    static String name(Node n)
    {
        // Non-element nodes show their current value in quotes, so a text source reflects its
        // later edits.
        if (n.getNodeType() != Node.ELEMENT_NODE)
        {
            return "'" + n.getNodeValue() + "'";
        }
        Element e = (Element)n;
        return e.hasAttribute("id") ? e.getAttribute("id") : e.getTagName();
    }

    /**
     * Shared by every Page and set by types().
     */
    private static TypeManager sTypes;

    Document mDom;
    DOMModelDocument mModel;
    /**
     * One factory, passed to every event this Page builds.
     */
    DOMModelFactory mFactory = new DOMModelFactory();
    ChangeList mList;
}
