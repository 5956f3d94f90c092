package oracle.mds.internal.model.dom;

import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Makes snapshots of DOM model nodes: a deep import into a new document of the same DOM
 * implementation. An element becomes the new document's top element; a text node stays detached.
 */
public class DOMModelFactory implements ModelFactory
{
    /**
     * Create a factory.
     */
    public DOMModelFactory()
    {
    }

    /**
     * @param node a DOM model node
     * @param doc the node's document (a DOMModelDocument lends its types to the copy)
     * @return the copy's DOMModelDocument in slot 0 and the copied node in slot 1
     */
    public Object[] adaptNode(ImmutableModelNode node, ImmutableModelDocument doc)
    {
        Node src = (Node)node.getContent();
        Document srcDoc = src.getOwnerDocument();
        Document copyDoc = srcDoc.getImplementation().createDocument(null, null, null);
        Node copy = copyDoc.importNode(src, true);
        if (copy.getNodeType() == Node.ELEMENT_NODE)
        {
            copyDoc.appendChild(copy);
        }

        DOMModelDocument copyModel;
        if (doc instanceof DOMModelDocument)
        {
            DOMModelDocument srcModel = (DOMModelDocument)doc;
            copyModel = new DOMModelDocument(copyDoc, srcModel.getMDSReference(),
                                             srcModel.getTypeManager(),
                                             srcModel.getFileTypeManager());
        }
        else
        {
            copyModel = new DOMModelDocument(copyDoc, null, null, null);
        }

        return new Object[] { copyModel, copyModel.getModelNode(copy) };
    }
}
