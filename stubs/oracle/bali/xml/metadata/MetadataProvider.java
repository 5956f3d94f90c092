// Stand-in for the metadata provider of the XML metadata library (oracle.bali.xml.metadata), which
// can't be had: reads the metadata items that a grammar's declarations carry in their
// xsd:annotation/xsd:appinfo.
package oracle.bali.xml.metadata;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarResolver;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Element;

/**
 * Gives the metadata items of the declaration that an XmlKey names. An item is a child element
 * of the declaration's xsd:appinfo; its value is its text, trimmed.
 */
public class MetadataProvider
{
  /**
   * @param resolver the grammar whose declarations carry the items
   */
  public MetadataProvider(GrammarResolver resolver)
  {
    mResolver = resolver;
  }

  /**
   * @param key names an element declaration, or an attribute declaration of one
   * @param item the item's element name
   * @return the item's text, or null when the key names no declaration or the declaration has
   *         no such item
   */
  public Object getMetadataItem(XmlKey key, QualifiedName item)
  {
    Element element = getMetadataElement(key, item);
    return (element == null) ? null : element.getTextContent().trim();
  }

  /**
   * @param key names an element declaration, or an attribute declaration of one
   * @param item the item's element name
   * @return the item's element, or null when the key names no declaration or the declaration
   *         has no such item
   */
  public Element getMetadataElement(XmlKey key, QualifiedName item)
  {
    if (key == null)
      return null;
    if (key.getAttributeQName() != null)
    {
      AttributeDef def =
        mResolver.findAttributeDef(key.getElementQNamePath(), key.getAttributeQName());
      return (def == null) ? null : def.getAppInfo(item);
    }
    ElementDef def = mResolver.findElementDef(key.getElementQNamePath());
    return (def == null) ? null : def.getAppInfo(item);
  }

  private final GrammarResolver mResolver;
}
