package oracle.mds.internal.persistence.db.shredded;

import oracle.mds.internal.persistence.db.BaseDBQuery;
import oracle.mds.internal.persistence.db.platform.DBPlatform;

/**
 * Names the extended metadata (MDX) document of a document: "/a/b.xml" has
 * "/a/mdssys/mdx/b.xml.xml".
 */
public class MdxMainlineAdder implements BaseDBQuery.AssociatedPathAdder {

  /**
   * Appends package || 'mdssys/mdx/' || name || '.xml', where the package (with its trailing
   * '/') is the full name without the local name.
   */
  public void addAssociatedName(DBPlatform platform, StringBuilder sb, String fullNameExpr,
                                String nameExpr) {
    StringBuilder pkg = new StringBuilder("SUBSTR(").append(fullNameExpr)
      .append(", 1, LENGTH(").append(fullNameExpr).append(")-LENGTH(").append(nameExpr)
      .append("))");
    StringBuilder name = new StringBuilder();
    platform.concat(name, nameExpr, "'.xml'");
    StringBuilder mdx = new StringBuilder();
    platform.concat(mdx, "'" + MDX_PACKAGE + "'", name.toString());
    platform.concat(sb, pkg.toString(), mdx.toString());
  }

  private static final String MDX_PACKAGE = "mdssys/mdx/";
}
