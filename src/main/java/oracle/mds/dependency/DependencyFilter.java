package oracle.mds.dependency;

import oracle.mds.type.TypeKey;
import oracle.mds.type.relationships.RelationshipDef;

/**
 * Selects relationship definitions (and so the dependencies they give) by the child's type, the
 * to-child role or the to-parent role.
 */
public final class DependencyFilter
{
  /** What a filter compares. */
  public enum Kind
  {
    /** The child element's type. */
    CHILD_TYPE,
    /** The role of the child as seen from the parent. */
    CHILD_ROLE,
    /** The role of the parent as seen from the child. */
    PARENT_ROLE
  }

  private DependencyFilter(Kind kind, Object value)
  {
    mKind = kind;
    mValue = value;
  }

  /**
   * @param role a to-child role name
   * @return a filter that accepts the definitions with that to-child role
   */
  public static DependencyFilter createChildRoleFilter(String role)
  {
    return new DependencyFilter(Kind.CHILD_ROLE, role);
  }

  /**
   * @param role a to-parent role name
   * @return a filter that accepts the definitions with that to-parent role
   */
  public static DependencyFilter createParentRoleFilter(String role)
  {
    return new DependencyFilter(Kind.PARENT_ROLE, role);
  }

  /**
   * @param type a child type
   * @return a filter that accepts the definitions of that child type
   */
  public static DependencyFilter createChildTypeFilter(TypeKey type)
  {
    return new DependencyFilter(Kind.CHILD_TYPE, type);
  }

  /**
   * @return what this filter compares
   */
  public Kind getKind()
  {
    return mKind;
  }

  /**
   * @param def a relationship definition
   * @return true if the definition's child type or role equals this filter's value
   */
  public boolean accepts(RelationshipDef def)
  {
    Object actual;
    switch (mKind)
    {
      case CHILD_TYPE:
        actual = def.getChildType();
        break;
      case CHILD_ROLE:
        actual = def.getToChildRoleName();
        break;
      default:
        actual = def.getToParentRoleName();
        break;
    }
    return (mValue == null) ? actual == null : mValue.equals(actual);
  }

  private final Kind   mKind;
  private final Object mValue;
}
