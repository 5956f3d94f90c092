package oracle.mds.core;

import java.util.Collections;
import java.util.List;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

/**
 * Thrown when an MO fails a validation; it carries each failure's message.
 */
public class ValidationException extends MDSException {

  /**
   * Makes the exception.
   * @param moName the name of the MO validated
   * @param errors the messages of the failures
   */
  public ValidationException(String moName, List<String> errors) {
    super(MDSExceptionKey.VALIDATION_FAILED, moName, errors.toString());
    mErrors = errors;
  }

  /**
   * Returns the messages of the failures.
   * @return the messages
   */
  public List<String> getErrors() {
    return Collections.unmodifiableList(mErrors);
  }

  private final List<String> mErrors;
}
