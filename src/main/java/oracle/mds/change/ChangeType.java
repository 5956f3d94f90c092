package oracle.mds.change;

/**
 * What happened to a document or part.
 */
public enum ChangeType
{
  /** The document was created. */
  CREATE,
  /** The document was updated. */
  UPDATE,
  /** The document was deleted. */
  DELETE
}
