// Stand-in for the XML key of the XML metadata library (oracle.bali.xml.metadata), which can't be
// had: names an element declaration (or an attribute of one) by a path of element names.
package oracle.bali.xml.metadata;

import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;

/**
 * Names an element declaration by a path of element names that starts at a global element, and
 * optionally one attribute of that element. For example [page, form] names the form element
 * declared inside the global page element; [form] names a global form element.
 */
public interface XmlKey
{
  /**
   * @return the namespace of the path's first element, "" when it has none
   */
  String getTargetNamespace();

  /**
   * @return the element names of the path, outermost first (never empty)
   */
  List<QualifiedName> getElementQNamePath();

  /**
   * @return the attribute's name for an attribute key, else null
   */
  QualifiedName getAttributeQName();
}
