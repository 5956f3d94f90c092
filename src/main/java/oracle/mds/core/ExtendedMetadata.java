package oracle.mds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extended metadata of one element of an MO (or of the whole MO): property values read from
 * the MO's MDX document.
 */
public class ExtendedMetadata {

  ExtendedMetadata() {
  }

  void addValue(Predicate predicate, Object value) {
    List<Object> values = mValues.get(predicate);
    if (values == null) {
      values = new ArrayList<Object>();
      mValues.put(predicate, values);
    }
    values.add(value);
  }

  boolean isEmpty() {
    return mValues.isEmpty();
  }

  /**
   * Returns the values of a property.
   * @param predicate the property
   * @return the values, or null when the property is not set
   */
  public List getValue(Predicate predicate) {
    List<Object> values = mValues.get(predicate);
    return values == null ? null : Collections.unmodifiableList(values);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }

  private final Map<Predicate, List<Object>> mValues =
    new LinkedHashMap<Predicate, List<Object>>();
}
