package oracle.mds.core;

/**
 * The view of a session given to customization classes: they may read its options but not
 * read or change MOs through it.
 */
public class RestrictedSession {

  RestrictedSession(MDSSession session) {
    mSession = session;
  }

  /**
   * Returns the options of the session.
   * @return the session options
   */
  public SessionOptions getSessionOptions() {
    return mSession.getSessionOptions();
  }

  private final MDSSession mSession;
}
