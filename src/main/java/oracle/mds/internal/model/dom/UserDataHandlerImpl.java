/*
 * Decides which customization user data travels from one DOM node to another when the DOM reports
 * a clone, import, rename or other node operation. The two customization flags and the whitespace
 * flag are rewritten on the destination for every operation. The layer properties move only when a
 * node is cloned. All other keys are not carried over. One stateless shared instance serves every
 * registration.
 */
package oracle.mds.internal.model.dom;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.internal.util.xml.DOMUtil;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

public class UserDataHandlerImpl implements UserDataHandler
{
    /**
     * A common prefix keeps these keys apart from other user data keys on the same nodes.
     */
    public static final String PROPERTY_PREFIX = "oracle.mds.";
  
    public static final String HAS_CUSTOMIZED_INFO = PROPERTY_PREFIX + "hasCustomizedLayerInfo";
    public static final String OWNER_CUSTOMIZED_LAYER_PROPERTY = PROPERTY_PREFIX + "ownerCustomizedLayer";
    public static final String MODIFYING_CUSTOMIZED_LAYERS_PROPERTY = PROPERTY_PREFIX + "modifyingCustomizedLayers";
  
    public static final String IS_TIP_CUSTOMIZED_PROPERTY = PROPERTY_PREFIX + "isTipCustomized";
    public static final String IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY = PROPERTY_PREFIX + "isCustomizedByNonTipLayers";

    public static final String XML_WHITESPACE_REMOVED_PROPERTY = PROPERTY_PREFIX + "dom.whitespace.removed";
  
    public UserDataHandlerImpl()
    {
    }



    public void handle(short operation, String key, Object data, Node src, Node dst)
    {
        // customization flags and the whitespace flag are copied through DOMUtil.setUserData;
        // layer properties are copied only when a node is cloned
        if ( key.compareToIgnoreCase(IS_TIP_CUSTOMIZED_PROPERTY)!=0 
          && key.compareToIgnoreCase(IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY)!=0 )
        {
            if ( key.equals(OWNER_CUSTOMIZED_LAYER_PROPERTY) 
              || key.equals(MODIFYING_CUSTOMIZED_LAYERS_PROPERTY) 
              || key.equals(HAS_CUSTOMIZED_INFO) )
            {
                if (operation == UserDataHandler.NODE_CLONED) 
                {
                    // The clone receives its own copy of a layer list, so layers added later to
                    // either node stay with that node.
                    dst.setUserData(key, (data instanceof List) ? new ArrayList<Object>((List<?>)data) : data, sharedInstance());
                }
            }
            else if ( key.compareToIgnoreCase(XML_WHITESPACE_REMOVED_PROPERTY)==0 )
            {
                DOMUtil.setUserData(dst, key, (Boolean)data);
            }
        }
        else 
        {
            DOMUtil.setUserData(dst, key, (Boolean)data);
        }
    }
    
    /**
     * The handler holds no state, so one instance serves every setUserData registration.
     */
    public static UserDataHandlerImpl sharedInstance()
    {
        return sSingletonInstance;
    }
    
    
    private static UserDataHandlerImpl sSingletonInstance = new UserDataHandlerImpl();
}
