package oracle.mds.internal.model.event;

/**
 * Visits change events; each event calls the method for its kind.
 */
public interface ChangeEventVisitor {

  /**
   * Called by events without a method of their own.
   * @param event the event
   */
  void visitDefault(ChangeEvent event);

  /**
   * @param event an insert
   */
  void visitInsert(InsertEvent event);

  /**
   * @param event a delete
   */
  void visitDelete(DeleteEvent event);

  /**
   * @param event an attribute change
   */
  void visitChangeAttribute(ChangeAttributeEvent event);
}
