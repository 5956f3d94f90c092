package oracle.mds.naming;

import oracle.mds.core.MDSReference;
import oracle.mds.core.MOReference;

/**
 * The name of a metadata object: the name of the XML document that holds it.
 * Created by {@link DocumentName#create}.
 */
public class MOName extends DocumentName
{
  /**
   * @param absoluteName an absolute document name, already checked
   */
  MOName(String absoluteName)
  {
    super(absoluteName);
  }

  /**
   * @return a reference to the whole metadata object of this name (no GUID,
   *         no local reference).
   */
  public MDSReference getMDSReference()
  {
    return MDSReference.create(MOReference.create(this), null);
  }
}
