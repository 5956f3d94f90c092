package oracle.mds.internal.persistence.db.xdb;

import oracle.mds.config.FileTypeManager;
import oracle.mds.internal.dependency.DependencyParser;
import oracle.mds.naming.DocumentName;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Dependency parser for a document that the repository database holds as an
 * XML document and gives as a DOM tree. {@link #parse()} walks the tree in
 * document order and feeds its processing instructions and elements to the
 * DependencyParser callbacks, so the GUID processing instruction before the
 * root is seen before the root element. A base document whose root type
 * assigns GUIDs and that has no GUID processing instruction gets one inserted
 * into the tree before its root element.
 */
public class XDBDocParser extends DependencyParser
{
  /**
   * Creates a parser for a DOM document.
   * @param docName name of the document that the DOM document holds
   * @param domDoc the DOM document, built namespace aware
   * @param typeManager the TypeManager giving the types and relationships
   * @param fileTypeManager the FileTypeManager
   */
  public XDBDocParser(DocumentName docName, Document domDoc,
                      TypeManager typeManager,
                      FileTypeManager fileTypeManager)
  {
    super(docName, domDoc, typeManager, fileTypeManager, false);
  }

  /**
   * Walks the DOM document and collects its dependencies and GUID, which are
   * then read with getTypedDependencies() and getMDSGUID().
   */
  public void parse()
  {
    for (Node node = getDOMDocument().getFirstChild(); node != null;
         node = node.getNextSibling())
    {
      walk(node);
    }
  }

  /**
   * Feeds one node, and the nodes below an element, to the callbacks.
   * @param node the node
   */
  private void walk(Node node)
  {
    if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
    {
      ProcessingInstruction pi = (ProcessingInstruction)node;
      processingInstruction(pi.getTarget(), pi.getData());
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      Element elem = (Element)node;
      startElement(elem);
      for (Node child = elem.getFirstChild(); child != null;
           child = child.getNextSibling())
      {
        walk(child);
      }
      endElement(elem.getNamespaceURI(), elem.getLocalName(),
                 elem.getTagName());
    }
  }
}
