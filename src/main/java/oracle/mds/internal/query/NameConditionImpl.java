package oracle.mds.internal.query;

import java.util.List;

import oracle.mds.naming.NamespaceRestriction;

/**
 * Matches documents by package and name: the documents of a package (and
 * its subpackages when recursive) whose local names match a pattern
 * ("%" and "_" wildcards), or every document outside a list of packages.
 */
public class NameConditionImpl extends ConditionImpl
{
  /**
   * Matches the documents of a package.
   * @param packagePath the package, e.g. "/a/b" ("/" for the root)
   * @param documentName the local name or a pattern, or null for any
   * @param recursive whether documents of subpackages match too
   * @param restriction BASE for base documents only, CUSTOMIZATIONS for
   *        customization documents only, null for both
   */
  public NameConditionImpl(String packagePath, String documentName,
                           boolean recursive, NamespaceRestriction restriction)
  {
    mPackagePath = packagePath;
    mDocumentName = documentName;
    mRecursive = recursive;
    mRestriction = restriction;
    mExcluded = null;
  }

  /**
   * Matches every document outside the given packages.
   * @param excludedPackages the packages whose documents do not match
   * @param restriction BASE, CUSTOMIZATIONS or null, as above
   */
  public NameConditionImpl(List<String> excludedPackages,
                           NamespaceRestriction restriction)
  {
    this("/", null, true, restriction);
    mExcluded = excludedPackages;
  }

  @Override
  public ConditionType getConditionType()
  {
    return ConditionType.NAME_CONDITION;
  }

  /**
   * @return the package, e.g. "/a/b"
   */
  public String getPackagePath()
  {
    return mPackagePath;
  }

  /**
   * @return the local name or pattern, or null for any
   */
  public String getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * @return whether documents of subpackages match too
   */
  public boolean getRecursive()
  {
    return mRecursive;
  }

  /**
   * @return BASE, CUSTOMIZATIONS or null
   */
  public NamespaceRestriction getNamespaceRestriction()
  {
    return mRestriction;
  }

  /**
   * @return the packages whose documents do not match, or null
   */
  public List<String> getExcludedPackages()
  {
    return mExcluded;
  }

  /**
   * Sets whether documents of every type (customizations, translations,
   * extended metadata) are queried, or only base documents.
   * @param allDocTypes true for every type
   */
  public void setAllDocTypes(boolean allDocTypes)
  {
    mAllDocTypes = allDocTypes;
  }

  @Override
  public void accept(ConditionVisitor visitor)
  {
    visitor.visitName(this);
  }

  @Override
  public String toString()
  {
    return "name " + (mExcluded != null ? "not in " + mExcluded :
      mPackagePath + (mRecursive ? "/**/" : "/") + mDocumentName) +
      (mRestriction == null ? "" : " " + mRestriction);
  }

  private final String mPackagePath;
  private final String mDocumentName;
  private final boolean mRecursive;
  private final NamespaceRestriction mRestriction;
  private List<String> mExcluded;
  private boolean mAllDocTypes;
}
