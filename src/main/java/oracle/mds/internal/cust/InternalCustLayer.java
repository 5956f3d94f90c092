package oracle.mds.internal.cust;

import oracle.mds.cust.CacheHint;
import oracle.mds.internal.cache.Cache;
import oracle.mds.internal.cache.SimpleCache;
import oracle.mds.mopart.CustomizationLayer;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.MOName;

/**
 * This class is internal to the Persistence Layer implementation.
 * It acts as a datastructure that holds the following customization layer
 * name, value pair elements:
 * <ul>
 *   <li>The customization layer name</li>
 *   <li>The customization layer value</li>
 *   <li>The base reference</li>
 *   <li>The customization class cache hint</li>
 * </ul>
 * Each customization layer in a CL list is represented as a CustLayer
 * instance.
 */
public final class InternalCustLayer implements CustomizationLayer
{

  /**
   * Constructs a customization layer instance given the
   * specified base reference, cache hint, customization class name,
   * customization layer name and value, or returns a cached one.

   * @param baseRef a base reference
   * @param cacheHint a cache hint
   * @param custClassName a customization class name
   * @param layerName a layer name
   * @param layerValue a layer value
   * @param webAppRoot  Web application root used by the
   *                    customizable document.
   * @return Customization layer instance.
   */
  public static InternalCustLayer create(MOName baseRef,
                                           CacheHint cacheHint,
                                           String custClassName,
                                           String layerName,
                                           String layerValue,
                                           String webAppRoot)
  {
    // Interns layers by all six inputs; they must be passed to PartsKey in the same order every
    // time. If the constructor throws, nothing is cached.
    InternalCustLayer custLayer = null;
    PartsKey nameParts =
            new PartsKey(baseRef, cacheHint, custClassName,
                         layerName, layerValue, webAppRoot);

    custLayer = (InternalCustLayer)sCache.get(nameParts);
    if (custLayer != null)
    {
      // an object was previously cached
      return custLayer;
    }

    custLayer =
        new InternalCustLayer(baseRef, cacheHint, custClassName, layerName,
                            layerValue, webAppRoot);
    sCache.put(nameParts, custLayer);

    return custLayer;
  }

  /**
   * @return the base ref for this layer
   */
  public MOName getBaseRef()
  {
    return mBaseRef;
  }

  /**
   * @return the cache hint for this layer
   */
  public CacheHint getCacheHint()
  {
    return mCacheHint;
  }

  /**
   * @return the customization class name for this layer
   */
  public String getCustClassName()
  {
    return mCustClassName;
  }

  /**
   * @return the document name for this customization layer.
   */
  public DocumentName getCustDocName()
  {
    return mCustDocName;
  }

  /**
   * @return the layer name
   */
  public String getLayerName()
  {
    return mLayerName;
  }

  /**
   * @return the layer value
   */
  public String getLayerValue()
  {
    return mLayerValue;
  }

  /**
   * @return the web application root for this layer.
   */
  public String getWebAppRoot()
  {
    return mWebAppRoot;
  }

  /**
   * Constructs a customization layer instance given the
   * specified base reference, cache hint, a customization class name,
   * customization layer name, a customization layer value.
   * 
   * @param baseRef a base reference
   * @param cacheHint a cache hint
   * @param custClassName a customization class name
   * @param layerName a layer name
   * @param layerValue a layer value
   * @param webAppRoot  Web application root used by the
   *                    customizable document.
   */
  private InternalCustLayer(MOName baseRef,
                            CacheHint cacheHint, String custClassName,
                            String layerName, String layerValue,
                            String webAppRoot)
  {
    mBaseRef = baseRef;
    mCacheHint = cacheHint;
    mCustClassName = custClassName;
    mLayerName = layerName;
    mLayerValue = layerValue;
    mWebAppRoot = webAppRoot;
    // The document name is computed once here. An invalid layer value makes construction fail with
    // MDSRuntimeException.
    mCustDocName =
        CustomizationUtils.createCustDocName(baseRef, layerName, layerValue,
                                             webAppRoot);
  }

  // global cache of layers, keyed by the parts they were created from
  private static Cache sCache = new SimpleCache<PartsKey, InternalCustLayer>(100, 100000, true);

  // these are the private member that holds pertinent layer information
  private MOName mBaseRef;
  private CacheHint mCacheHint;
  private String mCustClassName;
  private String mLayerName;
  private String mLayerValue;
  private DocumentName mCustDocName;
  private String mWebAppRoot;

  // Internal class to expose a CL as a cache key.
  private static class PartsKey
  {

    /**
     * Constructs a parts key given the specified name parts.
     * 
     * @param nameParts Specified name parts
     */
    PartsKey(Object... nameParts) {
      // Hash is precomputed. For parts (p, q) it is 31 * (31 + hash(p)) + hash(q), with null parts
      // counting as 0. It stays valid only while the parts array is not changed.
      mNameParts = nameParts;

      mHashCode = 1;
      for (Object currPart : nameParts)
      {
        mHashCode = 31 * mHashCode + (currPart == null? 0: currPart.hashCode());
      }
    }

    @Override
    public int hashCode() 
    {
      return mHashCode;
    }


    /**
     * Parts are compared position by position using each part's equals. Keys of different lengths
     * are never equal.
     */
    @Override
    public boolean equals(Object otherObj)
    {

      // shortcut to compare one instance to itself
      if (otherObj == this)
      {
        return true;
      }

      // can't compare to another class
      if (!(otherObj instanceof PartsKey))
      {
        return false;
      }

      // cast to this class
      PartsKey otherParts = (PartsKey)otherObj;

      // cannot compare objects of different lengths
      if (otherParts.mNameParts.length != mNameParts.length)
      {
        return false;
      }

      // compare each part
      for (int i = mNameParts.length - 1; i >= 0; i--)
      {
        // A null part matches only another null part.
        if (mNameParts[i] == null)
        {
          // this part is null - cannot be equal
          // if other part is not null
          if (otherParts.mNameParts[i] != null)
          {
            return false;
          }
        }
        // compare this part to the one in other
        else if (!mNameParts[i].equals(otherParts.mNameParts[i]))
        {
          return false;
        }
      }

      // all parts are equal - return true
      return true;
    }

    private Object[] mNameParts;
    private int mHashCode;
  }

}
