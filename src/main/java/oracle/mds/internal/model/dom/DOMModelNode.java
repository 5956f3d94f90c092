/*
 * Wraps one DOM Element as a ModelNode, so that attribute, text and child edits go straight to the
 * element. Edits that can touch an identifier attribute or remove a child also update the id map
 * of the DOMModelDocument that owns the element. A non-null customization layer is recorded as DOM
 * user data, either on the element alone or across its element, text and CDATA subtree. The
 * XmlKey, full XmlKey and ConfigId are looked up on first use and cached in fields. The cached
 * config id in turn decides which attribute edits reach the id map.
 */
package oracle.mds.internal.model.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.core.ConfigId;
import oracle.mds.cust.CustomizationType;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ModelDocument;
import oracle.mds.internal.model.ModelNode;
import oracle.mds.internal.naming.LocalReferenceUtil;
import oracle.mds.internal.util.xml.DOMUtil;
import oracle.mds.mopart.CustomizationLayer;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class DOMModelNode extends ModelNode
{
    /**
     * With only the element given, mXmlKey and mTypeMgr start null, so getXmlKey later computes
     * the key with a null type manager.
     */
    public DOMModelNode(Element node)
    {
        mElement = node;
    }
  
    /**
     * A key supplied here fills the cache, so getXmlKey returns it without a lookup and never sets
     * mFullXmlKey from it.
     */
    public DOMModelNode(Element node, XmlKey xmlKey)
    {
        mElement = node;
        mXmlKey = xmlKey;
    }

    public DOMModelNode(Element node, TypeManager typeMgr)
    {
        mElement = node;
        mTypeMgr = typeMgr;
    }

    
    /**
     * Keeps a per-element list of modifying layers in user data. The first call creates the list,
     * and later calls append only layers that contains() does not find, so each layer is listed
     * once, in order of first modification.
     */
    public void addCustomizationLayer(CustomizationLayer layer, CustomizationType operation)
    {
        List<CustomizationLayer> layers = (List<CustomizationLayer>)mElement.getUserData(UserDataHandlerImpl.MODIFYING_CUSTOMIZED_LAYERS_PROPERTY);
        if (layers == null)
        {
            layers = new ArrayList<CustomizationLayer>();
            layers.add(layer);
            // Registering the shared handler makes the list follow the element when the DOM clones
            // it, and the handler gives the clone its own copy.
            mElement.setUserData(UserDataHandlerImpl.MODIFYING_CUSTOMIZED_LAYERS_PROPERTY, layers, UserDataHandlerImpl.sharedInstance());
        }
        else if (! layers.contains(layer) )
        {
            layers.add(layer);
        }
    }    
  
    // attach a Node to this DOMModelNode. no checking is performed
    @SuppressWarnings("unchecked")
    public void addNode(MDSContext context, ModelNode node, CustomizationLayer custLayer)
    {
        // The cast requires node to be a DOMModelNode. Under DOM appendChild rules, an element
        // that already has a parent is moved rather than copied.
        Element newNode = ((DOMModelNode)node).getContent();
        mElement.appendChild(newNode);

        // Ownership tags the added element and every element, text and CDATA node under it, unlike
        // addText, which records a modifying layer on this element only.
        if (custLayer != null)
        {
            ((DOMModelNode)node).setOwnerLayer(custLayer);
        }
        
        // new DOMModelNodes are not being created for DOM Elements
        // nor are we calling ModelNode.addNode, so we need to update
        // the id tracking data here
        DOMModelDocument modelDoc = DOMModelDocument.get(mElement.getOwnerDocument());
        // When the document has no DOMModelDocument, id tracking is skipped and only the DOM is
        // changed.
        if (modelDoc != null)
            modelDoc.nodeAddNode( (DOMModelNode)node );
    }
  
    public void addText(String text, boolean cdata, CustomizationLayer custLayer)
    {
        Document doc = mElement.getOwnerDocument();
        CharacterData textNode = null;
        if (cdata)
        {
            textNode = doc.createCDATASection(text);
        }
        else
        {
            textNode = doc.createTextNode(text);
        }
        
        mElement.appendChild(textNode);
        
        // The new text node gets no owner layer; the layer is recorded as modifying this element
        // instead.
        if (custLayer != null)
        {
            addCustomizationLayer(custLayer, CustomizationType.MODIFY);
        }        
    }

    @Override
    public boolean equals(Object node)
    {
        if (node == this)
        {
            return true;
        }
    
        if (node == null)
        {
            return false;
        }
    
        if (getClass() != node.getClass())
        {
            return false;
        }
    
        DOMModelNode domModelNode = (DOMModelNode)node;
        // Equality depends only on the wrapped Element, so two wrappers of the same element are
        // equal, which matches hashCode.
        if (mElement.equals(domModelNode.getContent()))
        {
            return true;
        }
    
        return false;
     }
  
    @Override
    public Object getAttribute(MDSContext context, String namespace, String name)
    {
        // Under the DOM standard, getAttributeNS returns an empty string rather than null for a
        // missing attribute, so callers cannot tell missing from empty here.
        return mElement.getAttributeNS(namespace, name);
    }
   
    @SuppressWarnings("unchecked")
    public Iterator getAttributeNodes()
    {
      
        // Each call builds a new list of fresh DOMModelAttribute wrappers, so the iterator does
        // not reflect attributes changed afterwards.
        ArrayList attrList = new ArrayList();
    
        NamedNodeMap nnm = mElement.getAttributes();
    
        for (int i = 0; i < nnm.getLength(); i++)
        {
            Attr attr = (Attr)nnm.item(i);
            DOMModelAttribute dmAttr = new DOMModelAttribute(attr);
      
            attrList.add(dmAttr);
        }
    
        return attrList.iterator();
    }

    public Element getContent()
    {
        return mElement;
    }

    @Override
    public String getData()
    {
        // An element wrapper has no character data of its own, so this always throws.
        throw new UnsupportedOperationException();
    }

    public ModelDocument getModelDocument()
    {
        Document doc = mElement.getOwnerDocument();
        return DOMModelDocument.getRoot(doc);
    }
  
    public String getName()
    {
        String localName = mElement.getLocalName();
        // getLocalName is null for elements created without a namespace (DOM Level 1), and the tag
        // name used then may include a prefix.
        if (localName == null)
        {
            // when null is returned we default to using the tag name
            localName = mElement.getTagName();
        }
    
        return localName;
    }
    
    public String getNamespace()
    {
        return mElement.getNamespaceURI();
    }

    @Override
    public short getNodeType()
    {
        return Node.ELEMENT_NODE;
    }

    public String getPrefix()
    {
        return mElement.getPrefix();
    }
  
    public String getQName()
    {
        return mElement.getTagName();
    }

    public XmlKey getXmlKey()
    {
        if (mXmlKey == null)
        {
            // For an element whose parent is the document node, the local key is also stored as
            // the full key, which spares getFullXmlKey its own lookup. A detached element (null
            // parent) does not get this.
            mXmlKey = LocalReferenceUtil.getXmlKey(mElement, mTypeMgr);

            // for a node directly under the document node the key is also the full key
            Node parent = mElement.getParentNode();
            if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE)
            {
                mFullXmlKey = mXmlKey;
            }
        }
        
        return mXmlKey;
    }

    @Override
    public int hashCode()
    {
        return mElement.hashCode();
    }

    @Override
    public void setAttribute(MDSContext context, String namespace, String name, Object value, CustomizationLayer custLayer)
    {
        // A null value is passed on as null rather than as the string "null".
        String valToSet = null;
        if (value != null)
        {
            valToSet = value.toString();
        }
    
        DOMModelDocument modelDoc = DOMModelDocument.get(mElement.getOwnerDocument());
        if (modelDoc != null)
        {
            // The id map is told before the DOM write, so the element still carries the old value
            // at that point. For example, changing id "a" to "b" reports "b" while the element
            // still holds "a".
            if (isIdAttr(modelDoc, namespace, name))
                modelDoc.nodeSetIdAttribute(mElement, namespace, name, valToSet);
        }
    
        mElement.setAttributeNS(namespace, name, valToSet);

        if (custLayer != null)
        {
            addCustomizationLayer(custLayer, CustomizationType.MODIFY);
        }
    }

    public void removeAttribute(MDSContext context, String namespace, String name, CustomizationLayer custLayer)
    {
        // Removal is the reverse order of setAttribute: the attribute leaves the DOM first, then
        // the id map is given a null value.
        mElement.removeAttributeNS(namespace, name);
        
        DOMModelDocument modelDoc = DOMModelDocument.get(mElement.getOwnerDocument());
        if (modelDoc != null)
        {
            if (isIdAttr(modelDoc, namespace, name))
                modelDoc.nodeSetIdAttribute(mElement, namespace, name, null);
        }

        if (custLayer != null)
        {
            addCustomizationLayer(custLayer, CustomizationType.MODIFY);
        }
    }

    public boolean removeChildNode(MDSContext context, ModelNode modelNode, ModelDocument doc, CustomizationLayer custLayer)
    {
        Node parentDOMNode = getContent();
        if (modelNode != null)
        {
            Node node = null;
            XmlKey xmlKey = null;
            // Any non-element node is cast to DOMTextNode, and xmlKey stays null for it.
            if (modelNode.getNodeType() == Node.ELEMENT_NODE)
            {
                node = ((DOMModelNode)modelNode).getContent();
                xmlKey = modelNode.getXmlKey();
            }
            else
            {
                node = ((DOMTextNode)modelNode).getContent();
            }
        
            try
            {
                // DOMException, for example when node is not a child of this element, turns into a
                // false result with no id-map or layer changes.
                parentDOMNode.removeChild(node);
            }
            catch (DOMException ex)
            {
                // removal failed
                return false;
            }
        
            // doc must be a DOMModelDocument. The map is fetched, or created, even when the
            // condition below leaves it untouched.
            Map<String, Element> map = ((DOMModelDocument)doc).getOrCreateIdMap();
            // the id map is only updated when the parent belongs to the content model
            if (((DOMModelDocument)doc).getRoot(parentDOMNode) == doc.getContentModel())
            {
                ((DOMModelDocument)doc).removeMapNodes(map, node, xmlKey);
            }

            if (custLayer != null)
            {
                addCustomizationLayer(custLayer, CustomizationType.MODIFY);
            }

            return true;
        }
    
        return false;
    }

    public void setCustomizationLayerInfo(MDSContext context, boolean isTipCustomizationLayer)
    {
        // Sets one of two boolean flags on the element and its element, text and CDATA
        // descendants. Separate calls can set both flags, and neither flag is cleared here.
        if (isTipCustomizationLayer)
        {
            setCustomizationLayerInfo(mElement, UserDataHandlerImpl.IS_TIP_CUSTOMIZED_PROPERTY, Boolean.valueOf(true));
        }
        else
        {
            setCustomizationLayerInfo(mElement, UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY, Boolean.valueOf(true));
        }
    }    

    public void setCustomizationLayerInfoOnAttribute(MDSContext context, String attributeNS, String attributeName, boolean isTipCustomizationLayer)
    {
        String attributeLocalName = attributeName;
        // getAttributeNodeNS needs a local name, so a qualified name such as "ns:attr" is cut to
        // "attr". A name without a colon is used as is.
        int idx = attributeLocalName.indexOf(":");
        if (idx > -1)
        {
            attributeLocalName = attributeLocalName.substring(idx+1);
        }
        Attr attr = mElement.getAttributeNodeNS(attributeNS, attributeLocalName);

        if (isTipCustomizationLayer)
        {
            setCustomizationLayerInfo(attr, UserDataHandlerImpl.IS_TIP_CUSTOMIZED_PROPERTY, Boolean.valueOf(true));        
        }
        else
        {
            setCustomizationLayerInfo(attr, UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY, Boolean.valueOf(true));            
        }
    }

    
    public void setOwnerLayer(CustomizationLayer layer)
    {
        setOwnerLayer(mElement, layer);
    }


    protected void setAttributesInternal(MDSContext context, Attributes attrs)
    {
        int attrsLen = attrs.getLength();
        // Copies SAX attributes through setAttribute with a null layer, so id tracking still runs
        // but no modifying layer is recorded.
        for (int i = 0; i < attrsLen; i++)
        {
            String name = attrs.getQName(i);
            if (name == null)
            {
                name = attrs.getLocalName(i);
            }
            
            // The namespace passed on is the one fixXMLNS gives for the attribute's URI and name.
            String namespace = fixXMLNS(attrs.getURI(i), name);

            setAttribute(context, namespace, name, attrs.getValue(i), null);
        }
    }

    //--- begin package scoped methods

    ConfigId getConfigId(DOMModelDocument doc)
    {
        // Three states: mConfigId null with the flag false means not yet looked up; mConfigId
        // non-null means found; the flag true means a lookup already returned null, so it is not
        // repeated.
        if (mNoConfigId)
        {
            return null;
        }
        
        if (mConfigId == null)
        {
            // getXmlKey is called first, which may fill the key caches as a side effect.
            mConfigId = LocalReferenceUtil.getUniqueId( mElement, getXmlKey(), 
                                   doc.getMDSReference(), doc.getTypeManager(), doc.getFileTypeManager() );

            if ( mConfigId == null )
            {  
                mNoConfigId = true;    
            }
        }
        
        return mConfigId;
    }

    XmlKey getFullXmlKey()
    {
        if (mFullXmlKey == null)
        {
            // For a top-level element, getXmlKey may already have filled this cache.
            mFullXmlKey = LocalReferenceUtil.getFullXmlKey(mElement, mTypeMgr);
        }

        return mFullXmlKey;
    }

    //--- end package scoped methods

  

    private boolean isIdAttr(DOMModelDocument modelDoc, String namespace, String name)
    {
        // An element with no config id has no identifier attribute, so every attribute edit skips
        // the id map.
        ConfigId configId = getConfigId(modelDoc);
    
        if (configId == null)
            return false;
    
        return ( DOMUtil.equalNSNames(namespace, name, 
                                      configId.getNamespaceUri(), configId.getIdentifierName()) );
    }

    private void setOwnerLayer(Node node, CustomizationLayer layer)
    {
        // The layer is stored on every node this reaches; text, CDATA and attribute nodes end the
        // recursion.
        node.setUserData(UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY, layer, UserDataHandlerImpl.sharedInstance());
        
        if (   (node.getNodeType() == Node.CDATA_SECTION_NODE) 
            || (node.getNodeType() == Node.TEXT_NODE) 
            || (node.getNodeType()== Node.ATTRIBUTE_NODE))
        {
            return;
        }
        
        if (node.getNodeType()==Node.ELEMENT_NODE)
        {
            for (Node curNode = node.getFirstChild(); 
                 curNode!=null; 
                 curNode = curNode.getNextSibling())
            {
                // only CDATA, element and text children
                if (   (curNode.getNodeType()==Node.CDATA_SECTION_NODE) 
                    || (curNode.getNodeType()==Node.ELEMENT_NODE) 
                    || (curNode.getNodeType()==Node.TEXT_NODE))
                {
                    setOwnerLayer(curNode, layer);
                }
            }
        }
    }
 
  
    private void setCustomizationLayerInfo(Node node, String key, Boolean value)
    {
        // Same walk as setOwnerLayer, but the flag is written through DOMUtil.setUserData rather
        // than with the shared handler directly.
        DOMUtil.setUserData(node, key, value);

        if (   (node.getNodeType()== Node.CDATA_SECTION_NODE) 
            || (node.getNodeType()== Node.TEXT_NODE) 
            || (node.getNodeType()== Node.ATTRIBUTE_NODE))
        {
            return;
        }

        if (node.getNodeType()==Node.ELEMENT_NODE)
        {
            for (Node curNode = node.getFirstChild(); 
                 curNode!=null; 
                 curNode = curNode.getNextSibling())
            {
                // only CDATA, element and text children
                if (   (curNode.getNodeType()==Node.CDATA_SECTION_NODE) 
                    || (curNode.getNodeType()==Node.ELEMENT_NODE) 
                    || (curNode.getNodeType()==Node.TEXT_NODE))
                {
                    setCustomizationLayerInfo(curNode, key, value);
                }
            }
        }
    }

    /**
     * The wrapped element, set only by the constructors.
     */
    private Element     mElement;
    private XmlKey      mXmlKey;             // cached
    private XmlKey      mFullXmlKey;         // cached
    private ConfigId    mConfigId;
    /**
     * Paired with mConfigId to cache a config id that is known to be absent.
     */
    private boolean     mNoConfigId;
    /**
     * Set only by the TypeManager constructor and null otherwise; it is passed to both key
     * lookups.
     */
    private TypeManager mTypeMgr;
}
