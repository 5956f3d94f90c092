package oracle.mds.internal.model;

import oracle.mds.config.FileTypeManager;
import oracle.mds.internal.cust.InternalCustLayer;
import oracle.mds.mopart.MOPart;
import oracle.mds.type.TypeManager;

/**
 * The builder of the last (tip) layer of an updatable pipeline: the layer changes are saved to.
 * The nodes it changes are marked as customized by the tip layer.
 */
public class TipCustDocBuilder extends CustDocBuilder {

  /**
   * Makes the builder of the tip layer.
   * @param part the customization document's part
   * @param typeMgr the instance's type manager
   * @param layer the customization layer
   * @param fileTypeMgr the instance's file type manager
   */
  public TipCustDocBuilder(MOPart part, TypeManager typeMgr, InternalCustLayer layer,
                           FileTypeManager fileTypeMgr) {
    super(part, typeMgr, layer, fileTypeMgr);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isTip() {
    return true;
  }
}
