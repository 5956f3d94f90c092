// Stand-in for the derived XML key of the XML metadata library (oracle.bali.xml.metadata), which
// can't be had: the key of a child element, worked out from its parent's key and the grammar.
package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarResolver;
import oracle.bali.xml.grammar.QualifiedName;

/**
 * Makes the key of a child element from its parent's key. A child declared in the parent's
 * content model gets the parent's path plus its own name; a child whose declaration is global (an
 * element reference, a substitution group member, a wildcard match, or any global element under
 * a parent the grammar does not know) gets a key of its own name only.
 */
public final class DerivedXmlKey
{
  private DerivedXmlKey()
  {
  }

  /**
   * @param resolver the grammar, or null
   * @param parentKey the parent element's key
   * @param child the child element's name
   * @return the child element's key
   */
  public static XmlKey createElementKey(GrammarResolver resolver, XmlKey parentKey,
                                        QualifiedName child)
  {
    List<QualifiedName> path = parentKey.getElementQNamePath();
    if (resolver != null)
    {
      ElementDef parent = resolver.findElementDef(path);
      ElementDef def = (parent == null)
        ? resolver.getElementDef(child) : resolver.getChildElementDef(parent, child);
      if (def != null && def.isGlobal())
        return ImmutableXmlKey.createElementKey(Collections.singletonList(child));
    }
    List<QualifiedName> childPath = new ArrayList<QualifiedName>(path.size() + 1);
    childPath.addAll(path);
    childPath.add(child);
    return ImmutableXmlKey.createElementKey(childPath);
  }
}
