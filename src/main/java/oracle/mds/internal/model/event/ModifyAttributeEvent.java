package oracle.mds.internal.model.event;

import oracle.mds.internal.model.ImmutableModelAttribute;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

/**
 * An attribute was set (added or given a new value). Built after the change.
 */
public class ModifyAttributeEvent extends ChangeAttributeEvent {

  private Object mValue;
  private String mOldValue;

  /**
   * @param srcNode the element
   * @param srcAttr the attribute
   * @param docRootedAtParentOfSource the document rooted at the element's parent
   * @param factory a helper
   * @param value the new value
   * @param oldValue the value before the change, or null if the attribute was not there
   * @throws IllegalArgumentException if a node, the attribute, the document or the factory is null
   */
  public ModifyAttributeEvent(ImmutableModelNode srcNode, ImmutableModelAttribute srcAttr,
                              ImmutableModelDocument docRootedAtParentOfSource,
                              ModelFactory factory, Object value,
                              String oldValue) throws IllegalArgumentException {
    super(srcNode, srcAttr, docRootedAtParentOfSource, factory);
    mValue = value;
    mOldValue = oldValue;
  }

  public EventType getType() {
    return EventType.MODIFY_ATTRIBUTE_EVENT;
  }

  /**
   * @return the new value
   */
  public Object getAttributeValue() {
    return mValue;
  }

  /**
   * @return the value before the first of the changes this event stands for
   */
  public String getOldValue() {
    return mOldValue;
  }

  /**
   * @param oldValue the value before the first of the changes this event stands for
   */
  public void setOldValue(String oldValue) {
    mOldValue = oldValue;
  }

  public String toString() {
    return "ModifyAttributeEvent:\n" + super.toString() + "    Value = " + mValue + "\n" +
      "    Old Value = " + mOldValue + "\n";
  }
}
