package oracle.mds.naming;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.exception.MDSExceptionKey;

/**
 * A reference to a node within a document. It is of one of three kinds,
 * told by its value:
 * <ul>
 *   <li>a location path ({@link #LOCATION_PATH}) when it holds "/", "[" or
 *       "@": steps separated by "/", such as "/page/form[2]" or
 *       "f1/@name"; each step may end with one predicate in brackets, such as
 *       "foo[3]" or "foo[@name='x']". A step alone, without "/", "[" or "@",
 *       reads as an id, so the paths that the model makes begin with "/";</li>
 *   <li>a composite local reference ({@link #COMPOSITE_LOCAL_REFERENCE}) when
 *       it holds ":" (and none of the above): ids joined by ":", such as
 *       "region1:field2";</li>
 *   <li>otherwise an id ({@link #ID}), such as "f1": an {@link Id}.</li>
 * </ul>
 * No kind holds white space, a control character or "#". References are
 * compared by their value.
 */
public class LocalReference
{
  /**
   * The kinds of local reference.
   */
  public enum LocalReferenceType
  {
    /** The id of a node. */
    ID,
    /** A location path from the root or from a node. */
    LOCATION_PATH,
    /** Ids joined by ":". */
    COMPOSITE_LOCAL_REFERENCE
  }

  /** The kind of an id, such as "f1". */
  public static final LocalReferenceType ID = LocalReferenceType.ID;

  /** The kind of a location path, such as "/page/form[2]". */
  public static final LocalReferenceType LOCATION_PATH =
    LocalReferenceType.LOCATION_PATH;

  /** The kind of a composite local reference, such as "region1:field2". */
  public static final LocalReferenceType COMPOSITE_LOCAL_REFERENCE =
    LocalReferenceType.COMPOSITE_LOCAL_REFERENCE;

  /**
   * Creates a local reference from its value; its kind follows from the
   * value (see the class comment).
   * @param localRef the value
   * @return the reference, an {@link Id} for an id
   * @throws InvalidReferenceException if the value is null, empty, or not a
   *         well formed id, composite reference or location path
   */
  public static LocalReference createLocalReference(String localRef)
    throws InvalidReferenceException
  {
    LocalReferenceType type = getType(localRef);
    if (type == ID)
    {
      if (!isValidId(localRef))
      {
        throw new InvalidReferenceException(MDSExceptionKey.INVALID_LOCAL_REFERENCE,
                                            localRef);
      }
      return new Id(localRef);
    }
    if (type == COMPOSITE_LOCAL_REFERENCE)
    {
      checkComposite(localRef);
    }
    else
    {
      checkPath(localRef);
    }
    return new LocalReference(localRef, type);
  }

  /**
   * Creates the location path of an attribute of an element: the element's
   * reference followed by "/@" and the attribute name, or "@" and the name
   * alone when there is no element reference. A namespace is written before
   * the name in braces: "f1/@{urn:x}name".
   * @param elemRef the reference of the element, or null
   * @param attrName the name of the attribute
   * @return the location path of the attribute
   * @throws InvalidReferenceException if the attribute name is null, empty or
   *         holds a character that a step may not hold
   */
  public static LocalReference createAttributeReference(LocalReference elemRef,
                                                        QualifiedName attrName)
    throws InvalidReferenceException
  {
    String name = (attrName == null) ? null : attrName.getName();
    if (name == null || name.length() == 0)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_LOCAL_REFERENCE,
                                          name);
    }
    String ns = attrName.getNamespace();
    String step = (ns == null || ns.length() == 0) ?
                  "@" + name : "@{" + ns + "}" + name;
    String value = (elemRef == null) ?
                   step : elemRef.getLocalReferenceValue() + "/" + step;
    checkPath(value);
    return new LocalReference(value, LOCATION_PATH);
  }

  /**
   * @param value the value, already checked
   * @param type its kind
   */
  LocalReference(String value, LocalReferenceType type)
  {
    mValue = value;
    mType = type;
  }

  /**
   * @return the kind of this reference: {@link #ID}, {@link #LOCATION_PATH}
   *         or {@link #COMPOSITE_LOCAL_REFERENCE}.
   */
  public LocalReferenceType getLocalReferenceType()
  {
    return mType;
  }

  /**
   * @return the value of this reference, such as "f1" or "/page/form[2]".
   */
  public String getLocalReferenceValue()
  {
    return mValue;
  }

  /**
   * @return the value of this reference.
   */
  @Override
  public String toString()
  {
    return mValue;
  }

  /**
   * References are equal when their values are: an {@link Id} equals a
   * local reference made from the same id.
   */
  @Override
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (!(other instanceof LocalReference))
    {
      return false;
    }
    return mValue.equals(((LocalReference)other).mValue);
  }

  @Override
  public int hashCode()
  {
    return mValue.hashCode();
  }

  /**
   * @return the kind of reference the value reads as; the value is checked
   *         by the rules of that kind afterwards.
   * @throws InvalidReferenceException for null or empty
   */
  static LocalReferenceType getType(String value)
    throws InvalidReferenceException
  {
    if (value == null || value.length() == 0)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_LOCAL_REFERENCE,
                                          value);
    }
    boolean composite = false;
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '/' || c == '[' || c == '@')
      {
        return LOCATION_PATH;
      }
      composite |= (c == ':');
    }
    return composite ? COMPOSITE_LOCAL_REFERENCE : ID;
  }

  /**
   * @return true if the text may be an id, or one part of a composite
   *         reference.
   */
  static boolean isValidId(String id)
  {
    if (id == null || id.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < id.length(); i++)
    {
      char c = id.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c) ||
          ID_INVALID_CHARS.indexOf(c) >= 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks ids joined by ":".
   */
  private static void checkComposite(String value)
    throws InvalidReferenceException
  {
    for (String part : value.split(":", -1))
    {
      if (!isValidId(part))
      {
        throw new InvalidReferenceException(MDSExceptionKey.INVALID_LOCAL_REFERENCE,
                                            value);
      }
    }
  }

  /**
   * Checks a location path: an optional leading "/", then non-empty steps
   * separated by "/" (a "/" within quotes or brackets does not separate);
   * brackets close, quotes end, and a step holds nothing after its predicate.
   * White space is allowed only within quotes.
   */
  private static void checkPath(String value)
    throws InvalidReferenceException
  {
    int depth = 0;
    char quote = 0;
    boolean stepEmpty = true;
    boolean predicateClosed = false;
    boolean bad = false;
    int start = value.startsWith("/") ? 1 : 0;
    if (start == 1 && value.length() == 1)
    {
      bad = true;
    }
    for (int i = start; i < value.length() && !bad; i++)
    {
      char c = value.charAt(i);
      if (Character.isISOControl(c))
      {
        bad = true;
      }
      else if (quote != 0)
      {
        if (c == quote)
        {
          quote = 0;
        }
      }
      else if (Character.isWhitespace(c) || c == '#')
      {
        bad = true;
      }
      else if (c == '\'' || c == '"')
      {
        bad = (depth == 0);
        quote = c;
      }
      else if (c == '[')
      {
        bad = stepEmpty || predicateClosed;
        depth++;
      }
      else if (c == ']')
      {
        bad = (depth == 0) || value.charAt(i - 1) == '[';
        depth--;
        predicateClosed = (depth == 0);
      }
      else if (c == '/' && depth == 0)
      {
        bad = stepEmpty;
        stepEmpty = true;
        predicateClosed = false;
      }
      else if (depth == 0)
      {
        bad = predicateClosed;
        stepEmpty = false;
      }
    }
    if (bad || depth != 0 || quote != 0 || stepEmpty)
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_LOCAL_REFERENCE,
                                          value);
    }
  }

  // characters that an id may not hold (besides white space and controls)
  private static final String ID_INVALID_CHARS = "/[]@:#{}'\"<>&\\";

  private final String mValue;
  private final LocalReferenceType mType;
}
