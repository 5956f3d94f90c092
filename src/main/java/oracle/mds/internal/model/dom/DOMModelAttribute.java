package oracle.mds.internal.model.dom;

import oracle.mds.internal.model.ImmutableModelAttribute;

import org.w3c.dom.Attr;

/**
 * An attribute of the DOM model, over a DOM attribute node.
 */
public class DOMModelAttribute implements ImmutableModelAttribute
{
    /**
     * @param attr the DOM attribute
     */
    public DOMModelAttribute(Attr attr)
    {
        mAttr = attr;
    }

    /**
     * @return the local name, or the node name for an attribute made without a namespace call
     */
    public String getLocalName()
    {
        String localName = mAttr.getLocalName();
        return (localName == null) ? mAttr.getName() : localName;
    }

    public String getNamespace()
    {
        return mAttr.getNamespaceURI();
    }

    public String getQName()
    {
        return mAttr.getName();
    }

    public String getPrefix()
    {
        return mAttr.getPrefix();
    }

    private Attr mAttr;
}
