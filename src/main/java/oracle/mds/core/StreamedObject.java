package oracle.mds.core;

import java.util.Collections;
import java.util.Iterator;

import oracle.mds.change.MOChange;

/**
 * Non-XML content kept in the repository beside MOs.
 */
public final class StreamedObject
{
  private StreamedObject()
  {
  }

  /**
   * Returns the session's unsaved changes to streamed objects. Nothing
   * changes streamed objects yet, so there are none.
   * @param session the session
   * @return the changes
   */
  public static Iterator<MOChange> getSOChanges(MDSSession session)
  {
    return Collections.<MOChange>emptyIterator();
  }
}
