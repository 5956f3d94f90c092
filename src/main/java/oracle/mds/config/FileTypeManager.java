package oracle.mds.config;

/**
 * The file types of an MDS instance (its file-type-config): which documents are not XML. The
 * configuration binds no file types, so this holds none; it is passed to the parsers and
 * builders that take one.
 */
public class FileTypeManager
{
  /**
   * Makes a file type manager with no file types.
   */
  public FileTypeManager()
  {
  }
}
