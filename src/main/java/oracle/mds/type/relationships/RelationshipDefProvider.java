package oracle.mds.type.relationships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import oracle.mds.dependency.DependencyFilter;

/**
 * Gives the relationship definitions of the type definitions, filtered.
 */
public class RelationshipDefProvider
{
  /**
   * @param defs all relationship definitions; the list is copied
   */
  public RelationshipDefProvider(List<RelationshipDef> defs)
  {
    mDefs = Collections.unmodifiableList(new ArrayList<RelationshipDef>(defs));
  }

  /**
   * Gives the definitions that pass the filters. Filters of one kind are alternatives, kinds
   * must all be met: a definition passes when, for each kind of filter given, at least one
   * filter of that kind accepts it. For example [type T, child role a, child role b] gives the
   * definitions of T whose to-child role is a or b. Null entries are ignored; no filters give all
   * definitions.
   * @param filters the filters, or null
   * @return the definitions that pass, in definition order
   */
  public RelationshipDefs getRelationshipDefs(DependencyFilter[] filters)
  {
    List<RelationshipDef> result = new ArrayList<RelationshipDef>();
    for (RelationshipDef def : mDefs)
    {
      if (passes(def, filters))
        result.add(def);
    }
    return new RelationshipDefs(result);
  }

  private static boolean passes(RelationshipDef def, DependencyFilter[] filters)
  {
    if (filters == null)
      return true;
    Set<DependencyFilter.Kind> given = EnumSet.noneOf(DependencyFilter.Kind.class);
    Set<DependencyFilter.Kind> met = EnumSet.noneOf(DependencyFilter.Kind.class);
    for (DependencyFilter filter : filters)
    {
      if (filter == null)
        continue;
      given.add(filter.getKind());
      if (filter.accepts(def))
        met.add(filter.getKind());
    }
    return met.equals(given);
  }

  private final List<RelationshipDef> mDefs;
}
