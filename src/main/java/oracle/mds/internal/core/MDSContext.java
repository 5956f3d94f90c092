package oracle.mds.internal.core;

import java.util.Map;

import oracle.mds.persistence.PContext;

/**
 * The context of the work a session does, handed through the model's operations.
 */
public class MDSContext
{
  /**
   * Makes the context of a session.
   * @param pContext the session's persistence context
   * @param properties the session's context properties
   */
  public MDSContext(PContext pContext, Map<String, Object> properties)
  {
    mPContext = pContext;
    mProperties = properties;
  }

  /**
   * @return the persistence context of the session
   */
  public PContext getPContext()
  {
    return mPContext;
  }

  /**
   * @param name the property's name
   * @return the value of a context property, or null when it is not set
   */
  public Object getProperty(String name)
  {
    return mProperties.get(name);
  }

  private final PContext mPContext;
  private final Map<String, Object> mProperties;
}
