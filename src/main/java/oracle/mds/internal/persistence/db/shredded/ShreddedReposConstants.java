package oracle.mds.internal.persistence.db.shredded;

import oracle.mds.internal.persistence.db.BaseReposConstants;

/**
 * The names of the shredded repository layout, where a document's elements are rows of
 * MDS_COMPONENTS (by content id and sequence) and their attributes rows of MDS_ATTRIBUTES, long
 * values in MDS_LARGE_ATTRIBUTES, and namespace URIs rows of MDS_NAMESPACES. The names shared by
 * every layout come from {@link BaseReposConstants}.
 */
public interface ShreddedReposConstants extends BaseReposConstants
{
  /**
   * The repository version (see REPOS_VER_PROP) of the layout that the library's schema,
   * mds-schema.sql, creates: the first with long attribute values in MDS_LARGE_ATTRIBUTES.
   */
  String SCHEMA_REPOS_VERSION = "11.1.1.51.83";
}
