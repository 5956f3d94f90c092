package oracle.mds.internal.sandbox;

import oracle.mds.naming.ResourceName;
import oracle.mds.versioning.VersionContext;

/**
 * A version context that reads the documents under some packages from a sandbox.
 */
public class SandboxVersionContext implements VersionContext {

  /**
   * Makes a sandbox context.
   * @param sandboxName the sandbox's name
   * @param packagePrefix the absolute package whose documents the sandbox holds ("/" for all)
   */
  public SandboxVersionContext(String sandboxName, String packagePrefix) {
    mSandboxName = sandboxName;
    mPrefix = packagePrefix.endsWith("/") ? packagePrefix : packagePrefix + "/";
  }

  /**
   * Returns the sandbox a document is read from.
   * @param name the document's (or package's) name
   * @return the sandbox name, or null when the document is read outside the sandbox
   */
  public String getMatchingSandboxName(ResourceName name) {
    return name.getAbsoluteName().startsWith(mPrefix) ? mSandboxName : null;
  }

  private final String mSandboxName;
  private final String mPrefix;
}
