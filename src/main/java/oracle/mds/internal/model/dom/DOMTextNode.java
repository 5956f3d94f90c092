package oracle.mds.internal.model.dom;

import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.model.ModelNode;
import oracle.mds.mopart.CustomizationLayer;

import org.w3c.dom.CharacterData;
import org.xml.sax.Attributes;

/**
 * A text or CDATA node of the DOM model. Two wrappers around one DOM node are equal.
 */
public class DOMTextNode extends ModelNode
{
    /**
     * @param node the DOM text or CDATA node
     */
    public DOMTextNode(CharacterData node)
    {
        mNode = node;
    }

    public CharacterData getContent()
    {
        return mNode;
    }

    @Override
    public short getNodeType()
    {
        return mNode.getNodeType();
    }

    @Override
    public String getData()
    {
        return mNode.getData();
    }

    /**
     * @return the DOM node name ("#text" or "#cdata-section")
     */
    public String getQName()
    {
        return mNode.getNodeName();
    }

    public String getName()
    {
        return mNode.getNodeName();
    }

    public String getNamespace()
    {
        return null;
    }

    /**
     * @return null: text has no key
     */
    public XmlKey getXmlKey()
    {
        return null;
    }

    /**
     * @return null: text has no attributes
     */
    @Override
    public Object getAttribute(MDSContext context, String namespace, String name)
    {
        return null;
    }

    /**
     * @throws UnsupportedOperationException text has no attributes
     */
    @Override
    public void setAttribute(MDSContext context, String namespace, String name, Object value,
                             CustomizationLayer custLayer)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws UnsupportedOperationException text has no attributes
     */
    public void removeAttribute(MDSContext context, String namespace, String name,
                                CustomizationLayer custLayer)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws UnsupportedOperationException text has no attributes
     */
    protected void setAttributesInternal(MDSContext context, Attributes attrs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object node)
    {
        return (node instanceof DOMTextNode) && mNode.equals(((DOMTextNode)node).mNode);
    }

    @Override
    public int hashCode()
    {
        return mNode.hashCode();
    }

    private CharacterData mNode;
}
