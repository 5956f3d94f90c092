package oracle.mds.core;

import java.util.Locale;

/**
 * The options a session is made with.
 */
public class SessionOptions {

  /**
   * Makes session options.
   * @param isolationLevel the session's isolation level
   * @param locale the locale whose translations are laid over the MOs, or null for none
   * @param servletContext the servlet context of the web application the session serves, or
   *        null outside a servlet container
   */
  public SessionOptions(IsolationLevel isolationLevel, Locale locale, Object servletContext) {
    mLocale = locale;
    mServletContext = servletContext;
  }

  /**
   * Returns the locale whose translations are laid over the MOs.
   * @return the locale, or null
   */
  public Locale getLocale() {
    return mLocale;
  }

  /**
   * Returns the servlet context.
   * @return the servlet context, or null
   */
  public Object getServletContextAsObject() {
    return mServletContext;
  }

  private final Locale mLocale;
  private final Object mServletContext;
}
