package oracle.mds.internal.validation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a validation run instead of stopping at the first one; warnings are
 * ignored.
 */
public class ValidationErrorHandlerImpl implements ErrorHandler {

  /**
   * Makes a handler with no errors.
   */
  public ValidationErrorHandlerImpl() {
  }

  /** {@inheritDoc} */
  public void warning(SAXParseException e) {
  }

  /** {@inheritDoc} */
  public void error(SAXParseException e) {
    mErrors.add(e.getMessage());
  }

  /** {@inheritDoc} */
  public void fatalError(SAXParseException e) {
    mErrors.add(e.getMessage());
  }

  /**
   * Returns the messages of the errors met.
   * @return the messages, empty when the content is valid
   */
  public List<String> getErrors() {
    return mErrors;
  }

  private final List<String> mErrors = new ArrayList<String>();
}
