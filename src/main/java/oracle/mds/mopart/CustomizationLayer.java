package oracle.mds.mopart;

/**
 * A customization layer of a metadata object: one value of a customization class's layer. The
 * model records on each node the layers that own or changed it.
 */
public interface CustomizationLayer
{
  /**
   * @return the layer name
   */
  String getLayerName();

  /**
   * @return the layer value
   */
  String getLayerValue();
}
