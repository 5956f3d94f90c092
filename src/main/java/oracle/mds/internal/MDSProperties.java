package oracle.mds.internal;

/**
 * Settings of this library, read from system properties at each call.
 */
public final class MDSProperties
{
  private MDSProperties()
  {
  }

  /**
   * Whether translation documents are applied for a session locale: system property
   * "oracle.mds.enableTranslations"; true when it is not set, otherwise true only for "true".
   * @return true if translations are enabled
   */
  public static boolean getEnableTranslations()
  {
    return Boolean.parseBoolean(System.getProperty(ENABLE_TRANSLATIONS, "true"));
  }

  /**
   * Whether customizations may use brittle (position based) references: system property
   * "oracle.mds.allowBrittleXPath", as a string ("true" allows them).
   * @return the property's value, or null if it is not set
   */
  public static String getAllowBrittleXPath()
  {
    return System.getProperty(ALLOW_BRITTLE_XPATH);
  }

  /**
   * The setting that turns on the MBean of the repository connections: system property
   * "oracle.mds.mbean".
   * @return the property's value, or null (no MBean) if it is not set
   */
  public static String getMBeanProperty()
  {
    return System.getProperty(MBEAN);
  }

  private static final String ENABLE_TRANSLATIONS = "oracle.mds.enableTranslations";
  private static final String ALLOW_BRITTLE_XPATH = "oracle.mds.allowBrittleXPath";
  private static final String MBEAN = "oracle.mds.mbean";
}
