package oracle.mds.internal;

/**
 * Names of the context properties the library reads.
 */
public final class MDSConstants {

  private MDSConstants() {
  }

  /** Context property: Boolean.TRUE reads MOs without the MO cache. */
  public static final String NO_CACHE_MO_CONTENT = "oracle.mds.noCacheMOContent";

  /**
   * Context property: a ClassLoader used while an MO's base document is read; a session keeps it
   * as an internal property of its persistence context too.
   */
  public static final String OVERRIDE_BASE_CLASSLOADER = "oracle.mds.overrideBaseClassLoader";

  /** Persistence context property: the ClassLoader a store reads with, when set. */
  public static final String OVERRIDE_CLASSLOADER = "oracle.mds.overrideClassLoader";

  /** Persistence context property: the ServletContext of the session's options. */
  public static final String SERVLET_CONTEXT = "oracle.mds.servletContext";
}
