package oracle.mds.naming;

/**
 * The absolute name of a document, such as "/a/b.xml". Its package is the
 * name up to the last "/" ("/" for a document at the root), and its local
 * name is what follows the last "/".
 * <p>
 * {@link #create} gives an {@link MOName}: any document name may name a
 * metadata object.
 */
public abstract class DocumentName extends ResourceName
{
  /**
   * Creates the name of a document.
   * @param absoluteName the absolute name of the document, such as "/a/b.xml"
   * @return the name, an {@link MOName}
   * @throws InvalidReferenceException if the name is null, empty or
   *         malformed (an empty, "." or ".." segment, or an invalid character)
   * @throws InvalidReferenceTypeException if the name is relative (does not
   *         begin with "/") or is a package name (ends with "/", or is "/")
   */
  public static DocumentName create(String absoluteName)
    throws InvalidReferenceException, InvalidReferenceTypeException
  {
    checkAbsoluteName(absoluteName, true);
    return new MOName(absoluteName);
  }

  /**
   * @param absoluteName an absolute document name, already checked
   */
  DocumentName(String absoluteName)
  {
    super(absoluteName);
  }

  /**
   * @return the absolute name of the package holding the document: the name
   *         up to the last "/", or "/" for a document at the root.
   */
  public String getPackageName()
  {
    String name = getAbsoluteName();
    int last = name.lastIndexOf('/');
    return (last == 0) ? "/" : name.substring(0, last);
  }

  /**
   * @return the local name of the document: the name after the last "/".
   */
  public String getLocalName()
  {
    String name = getAbsoluteName();
    return name.substring(name.lastIndexOf('/') + 1);
  }

  @Override
  boolean isDocument()
  {
    return true;
  }
}
