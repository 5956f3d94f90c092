package oracle.mds.internal.query;

/**
 * Visits the nodes of a condition tree; {@link ConditionImpl#accept} calls
 * the method for the node's kind.
 */
public interface ConditionVisitor
{
  /** @param cond an AND of two conditions */
  void visitAnd(ConditionImpl cond);

  /** @param cond an OR of two conditions */
  void visitOr(ConditionImpl cond);

  /** @param cond an attribute condition */
  void visitAttribute(AttributeConditionImpl cond);

  /** @param cond an element condition */
  void visitElement(ElementConditionImpl cond);

  /** @param cond an MDX condition */
  void visitMDX(MDXConditionImpl cond);

  /** @param cond an MDX null condition */
  void visitMDXNull(MDXNullConditionImpl cond);

  /** @param cond an MO type condition */
  void visitMOType(MOTypeConditionImpl cond);

  /** @param cond a name condition */
  void visitName(NameConditionImpl cond);

  /** @param cond a reference-from condition */
  void visitReference(ReferenceFromConditionImpl cond);

  /** @param cond a reference-to condition */
  void visitReference(ReferenceToConditionImpl cond);

  /** @param cond a text condition */
  void visitText(TextConditionImpl cond);
}
