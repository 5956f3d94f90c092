package oracle.mds.naming;

import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.exception.MDSExceptionKey;

/**
 * A part of the repository's name space: the documents whose names begin
 * with a path (a package path such as "/a" or "/a/", or a document name),
 * with an optional {@link NamespaceRestriction}. Namespaces are compared by
 * kind, path and restriction.
 */
public class Namespace
{
  /**
   * Creates the namespace of one document.
   * @param docName the name of the document; its absolute name is the path
   * @param restriction the restriction, or null for none
   * @return the namespace
   * @throws InvalidNamespaceException if the name is null
   */
  public static Namespace create(DocumentName docName,
                                 NamespaceRestriction restriction)
    throws InvalidNamespaceException
  {
    if (docName == null)
    {
      throw new InvalidNamespaceException(MDSExceptionKey.INVALID_NAMESPACE,
                                          (Object)null);
    }
    return new Namespace(docName.getAbsoluteName(), restriction);
  }

  /**
   * Creates a namespace from a path, as the persistence configuration names
   * them.
   * @param path an absolute package or document name, such as "/a" or "/a/";
   *        "/" for the whole repository
   * @param restriction the restriction, or null for none
   * @return the namespace
   * @throws InvalidNamespaceException if the path is not a valid absolute
   *         name
   */
  public static Namespace create(String path, NamespaceRestriction restriction)
    throws InvalidNamespaceException
  {
    try
    {
      ResourceName.checkAbsoluteName(path, false);
    }
    catch (ReferenceException e)
    {
      throw new InvalidNamespaceException(e, MDSExceptionKey.INVALID_NAMESPACE,
                                          path);
    }
    return new Namespace(path, restriction);
  }

  /**
   * @param path an absolute path, already checked
   * @param restriction the restriction, or null for none
   */
  protected Namespace(String path, NamespaceRestriction restriction)
  {
    mPath = path;
    mRestriction = restriction;
  }

  /**
   * @return the path of this namespace, as it was given.
   */
  public String getPath()
  {
    return mPath;
  }

  /**
   * @return the restriction of this namespace, or null for none.
   */
  public NamespaceRestriction getNamespaceRestriction()
  {
    return mRestriction;
  }

  @Override
  public String toString()
  {
    return (mRestriction == null) ? mPath : mPath + " (" + mRestriction + ")";
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (other == null || other.getClass() != getClass())
    {
      return false;
    }
    Namespace otherNs = (Namespace)other;
    return mPath.equals(otherNs.mPath) && mRestriction == otherNs.mRestriction;
  }

  @Override
  public int hashCode()
  {
    return 31 * mPath.hashCode() +
           (mRestriction == null ? 0 : mRestriction.hashCode());
  }

  private final String mPath;
  private final NamespaceRestriction mRestriction;
}
