package oracle.mds.internal.naming;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.config.FileTypeManager;
import oracle.mds.core.ConfigId;
import oracle.mds.core.MDSReference;
import oracle.mds.internal.core.IdRequest;
import oracle.mds.internal.core.UniqueIdEvaluator;
import oracle.mds.type.TypeManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keys and ids of DOM elements.
 */
public final class LocalReferenceUtil
{
  private LocalReferenceUtil()
  {
  }

  /**
   * @param elem an element
   * @param typeMgr the types, or null
   * @return the element's key
   */
  public static XmlKey getXmlKey(Element elem, TypeManager typeMgr)
  {
    return getFullXmlKey(elem, typeMgr);
  }

  /**
   * @param elem an element
   * @param typeMgr the types, or null
   * @return the key made of the names of the element and its ancestors, top element first
   */
  public static XmlKey getFullXmlKey(Element elem, TypeManager typeMgr)
  {
    List<QualifiedName> path = new ArrayList<QualifiedName>();
    for (Node cur = elem; cur != null && cur.getNodeType() == Node.ELEMENT_NODE;
         cur = cur.getParentNode())
    {
      String local = cur.getLocalName() == null ? cur.getNodeName() : cur.getLocalName();
      path.add(0, QualifiedName.getQualifiedName(cur.getNamespaceURI(), local));
    }
    return ImmutableXmlKey.createElementKey(path);
  }

  /**
   * @param elem an element
   * @param xmlKey the element's key
   * @param mdsRef the reference of the document, or null
   * @param typeMgr the types, or null
   * @param fileTypeMgr the file types, or null
   * @return the config id (the identifying attribute) of the element, or null
   */
  public static ConfigId getUniqueId(Element elem, XmlKey xmlKey, MDSReference mdsRef,
                                     TypeManager typeMgr, FileTypeManager fileTypeMgr)
  {
    return UniqueIdEvaluator.getIdentifier(
      IdRequest.getIdRequestObjectForDOM(elem, mdsRef, typeMgr, fileTypeMgr, xmlKey));
  }
}
