package oracle.mds.change;

/**
 * What happened to a document or part. Written by the store half of issue 6
 * for <code>DocumentChange</code>, with the constants first-commit lines use.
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
