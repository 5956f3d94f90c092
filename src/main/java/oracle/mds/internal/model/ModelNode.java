package oracle.mds.internal.model;

import javax.xml.XMLConstants;

import oracle.mds.internal.core.MDSContext;
import oracle.mds.mopart.CustomizationLayer;

import org.xml.sax.Attributes;

/**
 * A node of a model document that can be changed. Changes made on behalf of a customization layer
 * record that layer on the node.
 */
public abstract class ModelNode implements ImmutableModelNode {

  /**
   * Get the value of an attribute.
   * @param context the context, may be null
   * @param namespace the attribute's namespace, or null
   * @param name the attribute's local name
   * @return the value
   */
  public abstract Object getAttribute(MDSContext context, String namespace, String name);

  /**
   * Set an attribute.
   * @param context the context, may be null
   * @param namespace the attribute's namespace, or null
   * @param name the attribute's qualified name
   * @param value the value, stored in its string form
   * @param custLayer the layer making the change, or null when it is not a customization
   */
  public abstract void setAttribute(MDSContext context, String namespace, String name,
                                    Object value, CustomizationLayer custLayer);

  /**
   * Remove an attribute.
   * @param context the context, may be null
   * @param namespace the attribute's namespace, or null
   * @param name the attribute's local name
   * @param custLayer the layer making the change, or null when it is not a customization
   */
  public abstract void removeAttribute(MDSContext context, String namespace, String name,
                                       CustomizationLayer custLayer);

  /**
   * Set the attributes that a parser reported for this element; no layer is recorded.
   * @param context the context, may be null
   * @param attrs the parsed attributes
   */
  protected abstract void setAttributesInternal(MDSContext context, Attributes attrs);

  /**
   * Namespace declarations ("xmlns" and "xmlns:p") belong to the XMLNS namespace whatever a parser
   * reports for them; an empty namespace means none.
   * @param uri the namespace reported for the attribute
   * @param name the attribute's qualified name
   * @return the namespace to set the attribute in, or null
   */
  protected String fixXMLNS(String uri, String name) {
    if (name != null && (name.equals(XMLConstants.XMLNS_ATTRIBUTE) ||
                         name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":"))) {
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    if (uri != null && uri.length() == 0) {
      return null;
    }
    return uri;
  }
}
