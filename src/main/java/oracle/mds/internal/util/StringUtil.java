package oracle.mds.internal.util;

/**
 * String helpers.
 */
public final class StringUtil
{
  private StringUtil()
  {
  }

  /**
   * Whether a string has no content: null, empty or only whitespace (callers skip whitespace-only
   * text nodes with it).
   * @param str the string, or null
   * @return true if the string is null or holds only whitespace
   */
  public static boolean isEmptyOrNull(String str)
  {
    return str == null || str.trim().length() == 0;
  }

  /**
   * Join strings in order.
   * @param strs the strings
   * @return the strings one after the other
   */
  public static String concatenate(String... strs)
  {
    StringBuilder sb = new StringBuilder();
    for (String str : strs)
    {
      sb.append(str);
    }
    return sb.toString();
  }
}
