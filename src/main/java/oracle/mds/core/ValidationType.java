package oracle.mds.core;

/**
 * The validations {@link MetadataObject#validate} can run.
 */
public enum ValidationType {
  /** The MO's content against the XML schema of its type. */
  SCHEMA
}
