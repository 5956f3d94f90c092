package oracle.mds.internal.model.event;

import oracle.mds.internal.model.ImmutableModelAttribute;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

/**
 * An attribute was removed. Built after the change, from the removed attribute.
 */
public class RemoveAttributeEvent extends ChangeAttributeEvent {

  /**
   * @param srcNode the element
   * @param srcAttr the removed attribute
   * @param docRootedAtParentOfSource the document rooted at the element's parent
   * @param factory a helper
   * @throws IllegalArgumentException if a node, the attribute, the document or the factory is null
   */
  public RemoveAttributeEvent(ImmutableModelNode srcNode, ImmutableModelAttribute srcAttr,
                              ImmutableModelDocument docRootedAtParentOfSource,
                              ModelFactory factory) throws IllegalArgumentException {
    super(srcNode, srcAttr, docRootedAtParentOfSource, factory);
  }

  public EventType getType() {
    return EventType.REMOVE_ATTRIBUTE_EVENT;
  }

  public String toString() {
    return "RemoveAttributeEvent:\n" + super.toString();
  }
}
