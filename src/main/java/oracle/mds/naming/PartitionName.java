package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

/**
 * The rules of a partition name: a partition of a store is named by one
 * segment, as a segment of a document name (see {@link ResourceName}), with
 * no leading or trailing white space.
 */
public final class PartitionName
{
  /** Only the static check is used. */
  private PartitionName()
  {
  }

  /**
   * Checks a partition name.
   * @param partitionName the name
   * @throws InvalidReferenceException if the name is null, empty, "." or
   *         "..", holds "/" or another invalid character, or begins or ends
   *         with white space
   */
  public static void validatePartitionName(String partitionName)
    throws InvalidReferenceException
  {
    if (partitionName == null || !ResourceName.isValidSegment(partitionName) ||
        !partitionName.trim().equals(partitionName))
    {
      throw new InvalidReferenceException(MDSExceptionKey.INVALID_PARTITION_NAME,
                                          partitionName);
    }
  }
}
