package oracle.mds.internal.version;

/**
 * Helpers for dotted version strings such as "11.1.1.51.83".
 */
public final class VersionUtils
{
  private VersionUtils()
  {
  }

  /**
   * Compares two dotted versions part by part as numbers, so "11.1.1.9" is below "11.1.1.51"; a
   * missing part counts as 0, so "11.1" equals "11.1.0". A null version is below every other one.
   * @param version1 the first version, or null
   * @param version2 the second version, or null
   * @return a negative number, 0 or a positive number as version1 is below, equal to or above
   *         version2
   * @throws NumberFormatException if a part is not a number
   */
  public static int compareVersions(String version1, String version2)
  {
    if (version1 == null || version2 == null)
    {
      return (version1 == null ? 0 : 1) - (version2 == null ? 0 : 1);
    }
    String[] parts1 = version1.trim().split("\\.");
    String[] parts2 = version2.trim().split("\\.");
    int n = Math.max(parts1.length, parts2.length);
    for (int i = 0; i < n; i++)
    {
      long p1 = (i < parts1.length) ? Long.parseLong(parts1[i]) : 0;
      long p2 = (i < parts2.length) ? Long.parseLong(parts2[i]) : 0;
      if (p1 != p2)
      {
        return (p1 < p2) ? -1 : 1;
      }
    }
    return 0;
  }
}
