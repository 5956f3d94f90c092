package oracle.mds.naming;

/**
 * The absolute name of a package, such as "/a/mdssys/cust/site/x", or "/"
 * for the root package. A trailing "/" is dropped: "/a/" names the package
 * "/a".
 */
public class PackageName extends ResourceName
{
  /**
   * Creates the name of a package.
   * @param absoluteName the absolute name of the package
   * @return the name
   * @throws InvalidReferenceException if the name is null, empty or malformed
   * @throws InvalidReferenceTypeException if the name is relative (does not
   *         begin with "/")
   */
  public static PackageName createPackageName(String absoluteName)
    throws InvalidReferenceException, InvalidReferenceTypeException
  {
    checkAbsoluteName(absoluteName, false);
    if (absoluteName.length() > 1 && absoluteName.endsWith("/"))
    {
      absoluteName = absoluteName.substring(0, absoluteName.length() - 1);
    }
    return new PackageName(absoluteName);
  }

  /**
   * @param absoluteName an absolute package name, already checked
   */
  private PackageName(String absoluteName)
  {
    super(absoluteName);
  }

  @Override
  boolean isDocument()
  {
    return false;
  }
}
