package oracle.mds.internal.model.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.config.FileTypeManager;
import oracle.mds.core.ConfigId;
import oracle.mds.core.MDSReference;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelDocument;
import oracle.mds.internal.model.ModelNode;
import oracle.mds.internal.model.Traversal;
import oracle.mds.internal.model.TraversalType;
import oracle.mds.naming.Id;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.LocalReference;
import oracle.mds.type.TypeManager;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The model of a DOM document. Creating one registers it on the DOM document, where
 * {@link #get} finds it. A view rooted at a node ({@link #getDocumentRootedAt}) shares the
 * document and its id map; change events are given the view rooted at the parent of their node.
 * <p>
 * References: an element whose config id attribute has a value is referred to by that id (not
 * brittle); any other element by its location path from the top element, such as
 * "/page/box[2]/c" (brittle, except the top element). Text is referred to as its parent.
 */
public class DOMModelDocument extends ModelDocument
{
    /**
     * Make the model of a DOM document and register it on the document.
     * @param document the DOM document (namespace aware)
     * @param mdsRef the reference of the metadata object, or null
     * @param typeMgr the types, or null when the document is untyped
     * @param fileTypeMgr the file types, or null
     */
    public DOMModelDocument(Document document, MDSReference mdsRef, TypeManager typeMgr,
                            FileTypeManager fileTypeMgr)
    {
        mDocument = document;
        mMDSRef = mdsRef;
        mTypeMgr = typeMgr;
        mFileTypeMgr = fileTypeMgr;
        mBase = this;
        mViewRoot = document;
        document.setUserData(MODEL_DOCUMENT_PROPERTY, this, null);
    }

    private DOMModelDocument(DOMModelDocument base, Node viewRoot)
    {
        mDocument = base.mDocument;
        mMDSRef = base.mMDSRef;
        mTypeMgr = base.mTypeMgr;
        mFileTypeMgr = base.mFileTypeMgr;
        mBase = base;
        mViewRoot = viewRoot;
    }

    /**
     * @param document a DOM document
     * @return the model registered on the document, or null
     */
    public static DOMModelDocument get(Document document)
    {
        return (DOMModelDocument)document.getUserData(MODEL_DOCUMENT_PROPERTY);
    }

    /**
     * @param node a DOM node or document
     * @return the model of the document the node is in, or null when the node is not in a
     *         document's tree (detached) or the document has no model
     */
    public static ModelDocument getRoot(Node node)
    {
        Node top = node;
        while (top.getParentNode() != null)
        {
            top = top.getParentNode();
        }
        if (top.getNodeType() != Node.DOCUMENT_NODE)
        {
            return null;
        }
        return get((Document)top);
    }

    /**
     * @param root a node of this document
     * @return a view of this document rooted at the node
     */
    public DOMModelDocument getDocumentRootedAt(Node root)
    {
        return new DOMModelDocument(mBase, root);
    }

    /**
     * Wrap a DOM node.
     * @param node an element, text or CDATA node
     * @return a DOMModelNode or DOMTextNode, or null for other kinds of node
     */
    public ModelNode getModelNode(Node node)
    {
        if (node == null)
        {
            return null;
        }
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                return new DOMModelNode((Element)node, mTypeMgr);
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return new DOMTextNode((CharacterData)node);
            default:
                return null;
        }
    }

    public ModelDocument getContentModel()
    {
        return mBase;
    }

    public MDSReference getMDSReference()
    {
        return mMDSRef;
    }

    public TypeManager getTypeManager()
    {
        return mTypeMgr;
    }

    public FileTypeManager getFileTypeManager()
    {
        return mFileTypeMgr;
    }

    public Object[] getReferenceAndBrittleness(ImmutableModelNode node)
    {
        Node domNode = (Node)node.getContent();
        if (domNode.getNodeType() != Node.ELEMENT_NODE)
        {
            Node parent = domNode.getParentNode();
            if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
            {
                return new Object[] { null, Boolean.TRUE };
            }
            return getReferenceAndBrittleness(getModelNode(parent));
        }

        String id = getIdValue((Element)domNode);
        if (id != null)
        {
            try
            {
                return new Object[] { Id.create(id), Boolean.FALSE };
            }
            catch (InvalidReferenceException e)
            {
                // not usable as an id: refer to the element by its path
            }
        }

        StringBuilder path = new StringBuilder();
        Node cur = domNode;
        boolean top = true;
        while (cur != null && cur.getNodeType() == Node.ELEMENT_NODE)
        {
            String name = cur.getNodeName();
            int pos = 1;
            for (Node sib = cur.getPreviousSibling(); sib != null; sib = sib.getPreviousSibling())
            {
                if (sib.getNodeType() == Node.ELEMENT_NODE && name.equals(sib.getNodeName()))
                {
                    pos++;
                }
            }
            path.insert(0, (pos == 1) ? "/" + name : "/" + name + "[" + pos + "]");
            cur = cur.getParentNode();
            if (cur != null && cur.getNodeType() == Node.ELEMENT_NODE)
            {
                top = false;
            }
        }
        try
        {
            return new Object[] { LocalReference.createLocalReference(path.toString()),
                                  Boolean.valueOf(!top) };
        }
        catch (InvalidReferenceException e)
        {
            return new Object[] { null, Boolean.TRUE };
        }
    }

    public Traversal getTraversal(MDSContext context, ImmutableModelNode start, TraversalType type)
    {
        List<ImmutableModelNode> nodes = new ArrayList<ImmutableModelNode>();
        if (start == null)
        {
            nodes.add(getModelNode(mViewRoot));
            return new ListTraversal(nodes, 0);
        }

        Node startNode = (Node)start.getContent();
        Node parent = (type == TraversalType.CHILD_TRAVERSAL) ? startNode : startNode.getParentNode();
        if (parent != null)
        {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            {
                ModelNode modelNode = getModelNode(child);
                if (modelNode != null)
                {
                    nodes.add(modelNode);
                }
            }
        }
        return new ListTraversal(nodes,
                                 (type == TraversalType.SIBLING_REVERSE_TRAVERSAL) ? nodes.size() : 0);
    }

    public List<ImmutableModelNode> getAncestors(ImmutableModelNode node)
    {
        List<ImmutableModelNode> ancestors = new ArrayList<ImmutableModelNode>();
        Node cur = ((Node)node.getContent()).getParentNode();
        while (cur != null && cur.getNodeType() == Node.ELEMENT_NODE)
        {
            ancestors.add(0, getModelNode(cur));
            cur = cur.getParentNode();
        }
        return ancestors;
    }

    public ElementDef getElementDef(ImmutableModelNode node)
    {
        if (mTypeMgr == null || node.getNodeType() != Node.ELEMENT_NODE)
        {
            return null;
        }
        return mTypeMgr.getElementDef(node.getXmlKey());
    }

    public ConfigId getConfigId(ImmutableModelNode node)
    {
        if (!(node instanceof DOMModelNode))
        {
            return null;
        }
        return ((DOMModelNode)node).getConfigId(this);
    }

    /**
     * @return null: the types name no local unique ids apart from the config id
     */
    public QName getLocalUniqueId(ImmutableModelNode node)
    {
        return null;
    }

    public ImmutableModelNode getRootNode()
    {
        return getModelNode(mDocument.getDocumentElement());
    }

    /**
     * Ids are looked up in the id map; location paths from the top element ("/a/b[2]") are
     * followed step by step. Other references (relative paths, predicates other than a position,
     * composite references) find nothing.
     */
    public Traversal findNodes(LocalReference ref)
    {
        List<ImmutableModelNode> nodes = new ArrayList<ImmutableModelNode>();
        String value = ref.getLocalReferenceValue();
        if (ref.getLocalReferenceType() == LocalReference.ID)
        {
            Element elem = getOrCreateIdMap().get(value);
            if (elem != null)
            {
                nodes.add(getModelNode(elem));
            }
        }
        else if (ref.getLocalReferenceType() == LocalReference.LOCATION_PATH && value.startsWith("/"))
        {
            Element found = findPath(value.substring(1).split("/"));
            if (found != null)
            {
                nodes.add(getModelNode(found));
            }
        }
        return new ListTraversal(nodes, 0);
    }

    /**
     * @return the map from id to element of this document, made on first use
     */
    public Map<String, Element> getOrCreateIdMap()
    {
        if (mBase != this)
        {
            return mBase.getOrCreateIdMap();
        }
        if (mIdMap == null)
        {
            mIdMap = new LinkedHashMap<String, Element>();
            if (mDocument.getDocumentElement() != null)
            {
                addIds(mIdMap, mDocument.getDocumentElement());
            }
        }
        return mIdMap;
    }

    /**
     * A node was added to the document: its subtree's ids join the id map.
     * @param node the added element
     */
    public void nodeAddNode(DOMModelNode node)
    {
        if (mBase != this)
        {
            mBase.nodeAddNode(node);
        }
        else if (mIdMap != null)
        {
            addIds(mIdMap, node.getContent());
        }
    }

    /**
     * The id attribute of an element is set or removed.
     * @param elem the element
     * @param namespace the attribute's namespace
     * @param name the attribute's name
     * @param value the new id, or null when the attribute is removed
     */
    public void nodeSetIdAttribute(Element elem, String namespace, String name, String value)
    {
        if (mBase != this)
        {
            mBase.nodeSetIdAttribute(elem, namespace, name, value);
            return;
        }
        if (mIdMap == null)
        {
            return;
        }
        mIdMap.values().removeAll(Collections.singleton(elem));
        if (value != null)
        {
            mIdMap.put(value, elem);
        }
    }

    /**
     * A node left the document: the ids of its subtree leave the map.
     * @param map the id map
     * @param node the removed node
     * @param xmlKey the removed element's key (null for text); not needed here
     */
    public void removeMapNodes(Map<String, Element> map, Node node, XmlKey xmlKey)
    {
        Set<Node> removed = new HashSet<Node>();
        collectElements(node, removed);
        Iterator<Element> it = map.values().iterator();
        while (it.hasNext())
        {
            if (removed.contains(it.next()))
            {
                it.remove();
            }
        }
    }

    private String getIdValue(Element elem)
    {
        ConfigId configId = new DOMModelNode(elem, mTypeMgr).getConfigId(this);
        if (configId == null || configId.getIdentifierName() == null)
        {
            return null;
        }
        String name = configId.getIdentifierName();
        int idx = name.indexOf(':');
        if (idx > -1)
        {
            name = name.substring(idx + 1);
        }
        String ns = configId.getNamespaceUri();
        if (ns != null && ns.length() == 0)
        {
            ns = null;
        }
        if (!elem.hasAttributeNS(ns, name))
        {
            return null;
        }
        String value = elem.getAttributeNS(ns, name);
        return (value.length() == 0) ? null : value;
    }

    private void addIds(Map<String, Element> map, Element elem)
    {
        String id = getIdValue(elem);
        if (id != null)
        {
            map.put(id, elem);
        }
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                addIds(map, (Element)child);
            }
        }
    }

    private void collectElements(Node node, Set<Node> elements)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            return;
        }
        elements.add(node);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            collectElements(child, elements);
        }
    }

    private Element findPath(String[] steps)
    {
        Node cur = mDocument;
        for (String step : steps)
        {
            String name = step;
            int pos = 1;
            int idx = step.indexOf('[');
            if (idx > -1)
            {
                name = step.substring(0, idx);
                try
                {
                    pos = Integer.parseInt(step.substring(idx + 1, step.length() - 1));
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            Node match = null;
            for (Node child = cur.getFirstChild(); child != null && match == null;
                 child = child.getNextSibling())
            {
                if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()) &&
                    --pos == 0)
                {
                    match = child;
                }
            }
            if (match == null)
            {
                return null;
            }
            cur = match;
        }
        return (cur == mDocument) ? null : (Element)cur;
    }

    /**
     * A walk over a list of nodes, from a start index: forward walks start at 0, reverse walks at
     * the end.
     */
    private static class ListTraversal implements Traversal
    {
        ListTraversal(List<ImmutableModelNode> nodes, int index)
        {
            mNodes = nodes;
            mIndex = index;
        }

        public boolean hasNext()
        {
            return mIndex < mNodes.size();
        }

        public ImmutableModelNode getNextNode()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            return mNodes.get(mIndex++);
        }

        public boolean hasPrevious()
        {
            return mIndex > 0;
        }

        public ImmutableModelNode getPreviousNode()
        {
            if (!hasPrevious())
            {
                throw new NoSuchElementException();
            }
            return mNodes.get(--mIndex);
        }

        private List<ImmutableModelNode> mNodes;
        private int mIndex;
    }

    /**
     * The user data key under which a DOM document holds its model.
     */
    public static final String MODEL_DOCUMENT_PROPERTY = UserDataHandlerImpl.PROPERTY_PREFIX + "modelDocument";

    private Document mDocument;
    private Node mViewRoot;
    private DOMModelDocument mBase;
    private MDSReference mMDSRef;
    private TypeManager mTypeMgr;
    private FileTypeManager mFileTypeMgr;
    private Map<String, Element> mIdMap;
}
