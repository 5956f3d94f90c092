package oracle.mds.internal.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.MOName;
import oracle.mds.naming.PackageName;

/**
 * The names of the documents that go with a base document. All of them live
 * in a "mdssys" package below the base document's package, so a base
 * document is one whose name has no "mdssys" segment. For the base document
 * "/a/b.xml":
 * <ul>
 *   <li>customization document (layer "site", value "x", as
 *       CustomizationUtils builds it): "/a/mdssys/cust/site/x/b.xml.xml";</li>
 *   <li>extended metadata (MDX) document: "/a/mdssys/mdx/b.xml.xml";</li>
 *   <li>translation document for the locale fr_CA:
 *       "/a/mdssys/trans/fr-CA/b.xml.xml" (the locale as a language tag).
 *       The translation of a customization document lives the same way below
 *       the customization document's package.</li>
 * </ul>
 */
public final class NamingUtil
{
  /** No need to instantiate this class */
  private NamingUtil()
  {
  }

  /**
   * Returns the local name of the customization documents of a base
   * document: the base document's local name followed by ".xml" ("b.xml"
   * gives "b.xml.xml"). The package of a customization document is made by
   * CustomizationUtils.
   *
   * @param baseName name of the base document
   * @return the local name of its customization documents
   */
  public static String generateCustDocLocalName(MOName baseName)
  {
    return baseName.getLocalName() + XML_SUFFIX;
  }

  /**
   * Returns the name of the extended metadata (MDX) document of a base
   * document: "/a/b.xml" gives "/a/mdssys/mdx/b.xml.xml".
   *
   * @param baseName name of the base document
   * @return the name of its MDX document
   */
  public static DocumentName generateMDXDocName(MOName baseName)
  {
    return createDocName(getAbsoluteName(baseName.getPackageName(),
                                         MDX_PACKAGE + "/" +
                                         baseName.getLocalName() + XML_SUFFIX));
  }

  /**
   * Returns the name of the translation document of a document for a
   * locale: "/a/b.xml" with fr_CA gives "/a/mdssys/trans/fr-CA/b.xml.xml".
   * The document may itself be a customization document.
   *
   * @param docName name of the translated document
   * @param locale the locale
   * @return the name of its translation document for the locale
   */
  public static DocumentName generateTransDocName(DocumentName docName,
                                                  Locale locale)
  {
    return createDocName(getAbsoluteName(docName.getPackageName(),
                                         TRANS_PACKAGE + "/" +
                                         locale.toLanguageTag() + "/" +
                                         docName.getLocalName() + XML_SUFFIX));
  }

  /**
   * Joins a package and a relative name with one "/": ("/a", "mdssys/cust")
   * gives "/a/mdssys/cust", ("/", "mdssys/cust") gives "/mdssys/cust". A
   * leading "/" of the relative name is dropped, and a null or empty package
   * stands for the root.
   *
   * @param pkgName absolute name of the package
   * @param relName name relative to the package
   * @return the absolute name
   */
  public static String getAbsoluteName(String pkgName, String relName)
  {
    if (pkgName == null || pkgName.length() == 0)
    {
      pkgName = "/";
    }
    if (relName.startsWith("/"))
    {
      relName = relName.substring(1);
    }
    return pkgName.endsWith("/") ? pkgName + relName : pkgName + "/" + relName;
  }

  /**
   * Tells whether a document is a base document: its name has no "mdssys"
   * segment (customization, translation and MDX documents all have one).
   *
   * @param docName name of the document
   * @return true for a base document, false for another or for null
   */
  public static boolean isBaseName(DocumentName docName)
  {
    if (docName == null)
    {
      return false;
    }
    return !(docName.getAbsoluteName() + "/").contains("/" + MDSSYS + "/");
  }

  /**
   * Checks, or encodes, one segment to be added to a package, such as a
   * customization layer value.
   * <p>
   * With <code>encode</code> true, every character other than an ASCII
   * letter, a digit, "-", "_", "." and "~" is written as "%" and two hex
   * digits per UTF-8 byte ("a b/c" gives "a%20b%2Fc"), as are the dots of "."
   * and ".."; the same value always gives the same segment. With
   * <code>encode</code> false the segment is kept as it is. Either way the
   * package followed by the segment must then be a valid name (a package name
   * if <code>asPackage</code>, else a document name).
   *
   * @param segment the segment
   * @param pkgName absolute name of the package the segment goes in (null or
   *        empty for the root)
   * @param contextName the name shown in the message of a failure
   * @param asPackage true if the segment names a package, false if a
   *        document
   * @param encode true to encode the characters that may not be used as they
   *        are, false to keep them and fail on them
   * @return the segment to use
   * @throws InvalidReferenceException if the segment is null or empty, or
   *         does not give a valid name
   */
  public static String validateOrEncode(String segment, String pkgName,
                                        String contextName, boolean asPackage,
                                        boolean encode)
    throws InvalidReferenceException
  {
    if (segment == null || segment.length() == 0)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME_SEGMENT,
                                          segment, contextName);
    }
    String result = encode ? encode(segment) : segment;
    if (result.indexOf('/') >= 0)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME_SEGMENT,
                                          segment, contextName);
    }
    String absName = getAbsoluteName(pkgName, result);
    try
    {
      if (asPackage)
      {
        PackageName.createPackageName(absName);
      }
      else
      {
        DocumentName.create(absName);
      }
    }
    catch (InvalidReferenceException e)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME_SEGMENT,
                                          segment, contextName);
    }
    catch (InvalidReferenceTypeException e)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_NAME_SEGMENT,
                                          segment, contextName);
    }
    return result;
  }

  /**
   * Percent-encodes every character but the unreserved ones, and the dots
   * of "." and "..".
   */
  private static String encode(String segment)
  {
    boolean dotsOnly = segment.equals(".") || segment.equals("..");
    StringBuilder sb = new StringBuilder(segment.length());
    for (byte b : segment.getBytes(StandardCharsets.UTF_8))
    {
      char c = (char)(b & 0xff);
      boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                      (c >= '0' && c <= '9') || c == '-' || c == '_' ||
                      c == '~' || (c == '.' && !dotsOnly);
      if (plain)
      {
        sb.append(c);
      }
      else
      {
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
      }
    }
    return sb.toString();
  }

  /**
   * Creates a document name that is valid by construction.
   */
  private static DocumentName createDocName(String absName)
  {
    try
    {
      return DocumentName.create(absName);
    }
    catch (InvalidReferenceException e)
    {
      throw new MDSRuntimeException(e);
    }
    catch (InvalidReferenceTypeException e)
    {
      throw new MDSRuntimeException(e);
    }
  }

  private static final String MDSSYS = "mdssys";
  private static final String MDX_PACKAGE = MDSSYS + "/mdx";
  private static final String TRANS_PACKAGE = MDSSYS + "/trans";
  private static final String XML_SUFFIX = ".xml";
  private static final String HEX = "0123456789ABCDEF";
}
