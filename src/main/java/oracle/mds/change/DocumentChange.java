package oracle.mds.change;

import oracle.mds.naming.DocumentName;

/**
 * A change to one document of a metadata store: its name and what happened to
 * it.
 */
public class DocumentChange
{
  /**
   * Construct a change.
   * @param name the name of the document
   * @param changeType what happened to it
   */
  public DocumentChange(DocumentName name, ChangeType changeType)
  {
    mDocumentName = name;
    mChangeType = changeType;
  }

  /**
   * @return the name of the document
   */
  public DocumentName getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * @return what happened to the document
   */
  public ChangeType getChangeType()
  {
    return mChangeType;
  }

  @Override
  public String toString()
  {
    return mChangeType + " " + mDocumentName.getAbsoluteName();
  }

  private final DocumentName mDocumentName;
  private final ChangeType mChangeType;
}
