package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

/**
 * The absolute name of a resource of the repository: a document
 * ({@link DocumentName}) or a package ({@link PackageName}).
 * <p>
 * An absolute name begins with "/" and is made of segments separated by one
 * "/". A segment is not empty, is not "." or "..", is not blank and holds no
 * control character nor any of <code>\ # * ? " &lt; &gt; | :</code>. The root
 * package is "/". Names are compared by their absolute name.
 */
public abstract class ResourceName
{
  /**
   * @param absoluteName an absolute name, already checked
   */
  ResourceName(String absoluteName)
  {
    mAbsoluteName = absoluteName;
  }

  /**
   * @return the absolute name, beginning with "/".
   */
  public String getAbsoluteName()
  {
    return mAbsoluteName;
  }

  /**
   * @return the absolute name.
   */
  @Override
  public String toString()
  {
    return mAbsoluteName;
  }

  /**
   * Names are equal when they are of the same kind and have the same
   * absolute name.
   */
  @Override
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (!(other instanceof ResourceName))
    {
      return false;
    }
    ResourceName otherName = (ResourceName)other;
    return isDocument() == otherName.isDocument() &&
           mAbsoluteName.equals(otherName.mAbsoluteName);
  }

  @Override
  public int hashCode()
  {
    return mAbsoluteName.hashCode();
  }

  /**
   * @return true for a document name, false for a package name.
   */
  abstract boolean isDocument();

  /**
   * Checks an absolute name.
   * @param name the name
   * @param document true if the name must name a document, false for a
   *        package (whose name may end with "/", and may be "/")
   * @throws InvalidReferenceException for null, empty or malformed names
   * @throws InvalidReferenceTypeException for a relative name, or a package
   *         name (ending with "/") where a document name is needed
   */
  static void checkAbsoluteName(String name, boolean document)
    throws InvalidReferenceException, InvalidReferenceTypeException
  {
    if (name == null || name.length() == 0)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME, name);
    }
    if (!name.startsWith("/"))
    {
      throw new InvalidReferenceTypeException(MDSExceptionKey.INVALID_REFERENCE_TYPE,
                                              name, "absolute name");
    }
    if (name.endsWith("/"))
    {
      if (document)
      {
        throw new InvalidReferenceTypeException(MDSExceptionKey.INVALID_REFERENCE_TYPE,
                                                name, "document name");
      }
      if (name.length() == 1)
      {
        return;
      }
      name = name.substring(0, name.length() - 1);
    }
    // Every segment after the leading "/".
    int start = 1;
    while (start <= name.length())
    {
      int end = name.indexOf('/', start);
      if (end < 0)
      {
        end = name.length();
      }
      if (!isValidSegment(name.substring(start, end)))
      {
        throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME, name);
      }
      start = end + 1;
    }
  }

  /**
   * @return true if the text may be one segment of a name.
   */
  static boolean isValidSegment(String segment)
  {
    if (segment.length() == 0 || segment.trim().length() == 0 ||
        segment.equals(".") || segment.equals(".."))
    {
      return false;
    }
    for (int i = 0; i < segment.length(); i++)
    {
      char c = segment.charAt(i);
      if (c < 0x20 || c == 0x7f || INVALID_CHARS.indexOf(c) >= 0)
      {
        return false;
      }
    }
    return true;
  }

  // characters that no segment of a name may hold
  private static final String INVALID_CHARS = "/\\#*?\"<>|:";

  private final String mAbsoluteName;
}
