package oracle.mds.core.beantest;

import oracle.mds.core.BeanMetadataObject;

/** The MO class the factory names for item documents. */
public class ItemMO extends BeanMetadataObject {
}
