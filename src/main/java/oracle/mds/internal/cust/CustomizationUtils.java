package oracle.mds.internal.cust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.RestrictedSession;
import oracle.mds.cust.CacheHint;
import oracle.mds.cust.CustClassList;
import oracle.mds.cust.CustomizationClass;
import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.persistence.InternalPManager;
import oracle.mds.internal.persistence.file.J2EEUtils;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.internal.util.StringUtil;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.MOName;
import oracle.mds.naming.Namespace;
import oracle.mds.naming.NamespaceRestriction;
import oracle.mds.naming.PackageName;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.PDocument;

/**
 * Static helpers for naming customization documents and packages, and for building ordered layer
 * lists.
 */
public final class CustomizationUtils
{
  /** No need to instantiate this class */
  private CustomizationUtils()
  {
  }

  /**
   * Returns the name of the customization document corresponding to the given
   * document based on the specified customization layer name and value.
   * 
   * @param baseRef
   *          MO of the base document.
   * @param layerName
   *          Name of the customization layer.
   * @param layerValue
   *          Value of the customization layer.
   * @return the name of the customization document corresponding to the given
   *         document based on the specified customization layer name and value.
   */
  public static final DocumentName createCustDocName(MOName baseRef,
                                                     String layerName,
                                                     String layerValue)
  {
    // Same as the four-argument form, with no web application root.
    return createCustDocName(baseRef, layerName, layerValue, null);
  }

  /**
   * Returns the name of the customization document corresponding to the given
   * document based on the specified customization layer name and value.
   * 
   * @param baseRef
   *          MO of the base document.
   * @param layerName
   *          Name of the customization layer.
   * @param layerValue
   *          Value of the customization layer.
   * @param webAppRoot
   *          Web application root where the customization document is
   *          persisted. Can be null.
   * @return the name of the customization document corresponding to the given
   *         document based on the specified customization layer name and value.
   */
  public static final DocumentName createCustDocName(MOName baseRef,
                                                     String layerName,
                                                     String layerValue,
                                                     String webAppRoot)
  {
    // With package "/a", layer "site", value "x" and no root, the name is "/a/mdssys/cust/site/x/"
    // plus the local name. A root "w" inserts "/mdssys/webapproot/w" after the package.
    String addWebRoot =
      webAppRoot != null ? "/mdssys/webapproot/" + webAppRoot : "";
    String custDocLocalName = NamingUtil.generateCustDocLocalName(baseRef);
    String pkg = baseRef.getPackageName();
    String absDocName = null;
    // layerValue must not be null here. An empty value leaves out its path segment entirely.
    if (layerValue.equals(""))
    {
      absDocName =
          StringUtil.concatenate(pkg.equals("/") ? "" : pkg, addWebRoot, "/mdssys/cust/",
                                 layerName, "/", custDocLocalName);
    }
    else
    {
      // The value is encoded against the original package before a root package "/" is blanked.
      // Blanking avoids a doubled slash when "/mdssys" is appended.
      layerValue = getEncodedLayerValue(layerValue, pkg);
      if (pkg.equals("/"))
      {
        pkg = "";
      }
      absDocName =
          StringUtil.concatenate(pkg, addWebRoot, "/mdssys/cust/", layerName,
                                 "/", layerValue, "/", custDocLocalName);
    }

    // Both naming failures surface as unchecked exceptions.
    try
    {
      return DocumentName.create(absDocName);
    }
    catch (InvalidReferenceException e)
    {
      throw new MDSRuntimeException(e);
    }
    catch (InvalidReferenceTypeException e)
    {
      throw new MDSRuntimeException(e);
    }
  }

  /**
   * Returns the customization package name based on the specified document
   * name, layer name and layer value.
   * 
   * @param moName
   *          Reference to the base document.
   * @param layerName
   *          Customization layer name.
   * @param layerValue
   *          Customization layer value.
   * @return the customization package name based on the specified document
   *         name, layer name and layer value.
   */
  public static PackageName createCustPkgName(MOName moName,
                                              String layerName,
                                              String layerValue)
  {
    // Package "/a" with layer "site" and value "x" gives "/a/mdssys/cust/site/x". A null layer
    // name or value drops that segment.
    String pkgName =
      NamingUtil.getAbsoluteName(moName.getPackageName(), "mdssys/cust");
    if (layerName != null)
    {
      pkgName = NamingUtil.getAbsoluteName(pkgName, layerName);
    }
    if (layerValue != null)
    {
      // The value is encoded against the package that already includes the layer name.
      layerValue = getEncodedLayerValue(layerValue, pkgName);
      pkgName = NamingUtil.getAbsoluteName(pkgName, layerValue);
    }

    try
    {
      return PackageName.createPackageName(pkgName);
    }
    catch (InvalidReferenceException e)
    {
      throw new MDSRuntimeException(e);
    }
    catch (InvalidReferenceTypeException e)
    {
      throw new MDSRuntimeException(e);
    }
  }
  
  /**
   * Returns an iterator over the customization layers of the specified
   * customization class.
   *
   * @param sess
   *          Specified RestrictedSession
   * @param mo
   *          Specified MO
   * @param custClass
   *          Specified customization class
   * @param pDoc
   *          Specified PDocument (can be null)
   *
   * @return an unmodifiable iterator over the customization layers.
   */
  public static final Iterator getCLIterator(RestrictedSession sess,
                                             MetadataObject mo,
                                             CustomizationClass custClass,
                                             PDocument pDoc)
  {
    // Layers for one class only. The iterator cannot remove entries, because the collection is an
    // unmodifiable view.
    ArrayList cls = new ArrayList(1);
    appendCLs(sess, mo, custClass, pDoc, cls);
  
    Collection fixedResultSet = Collections.unmodifiableCollection(cls);
    return fixedResultSet.iterator();
  }


  /**
   * Appends one layer per non-null value, in the order the class returns them. A null array adds
   * nothing, and an empty array means the class prohibits customization.
   */
  private static final void appendCLs(RestrictedSession sess,
                                      MetadataObject mo,
                                      CustomizationClass custClass,
                                      PDocument pDoc, List returnCLs)
  {
    // The following returns an array of customization layer values
    // within the context of a single customization layer class.
    String[] clValues = custClass.getValue(sess, mo);
    if (clValues != null)
    {
  
      MOName clBaseRef = custClass.getBaseRef(sess, mo);
  
  
      String clName = custClass.getName();
      CacheHint cacheHint = custClass.getCacheHint();
  
      int noOfLayers = clValues.length;
      if (noOfLayers == 0)
      {
        /*
         * If the array value is empty then customization using this class
         * was prohibited by the implementation of CustomizationClass.
         */
        return;
      }
  
      // Only get the web application root from the customizable document
      // if a layer is going to be applied.
      String webAppRoot = null;
  
      if ((noOfLayers > 0) && (pDoc != null))
      {
        // Only read when a document is given. Otherwise the layers carry a null root.
        webAppRoot = J2EEUtils.getWebAppRoot(pDoc);
      }
  
      // Generate the list of candidate layers
      for (String clVal : clValues)
      {
        // Construct a customization layer instance given the specified Base
        // reference, a cache hint, a customization class, and a customization
        // layer value.
  
        if (clVal != null)
        {
          // Instances come from a shared cache, so equal inputs yield the same layer object.
          InternalCustLayer cl =
            InternalCustLayer.create(clBaseRef, cacheHint,
                                     custClass.getClass().getName(), clName,
                                     clVal, webAppRoot);
          returnCLs.add(cl);
        }
      }
    }
  
  }

  /**
   * Returns the customization layers for the specified customization
   * classes.
   * 
   * @param sess
   *          Specified RestrictedSession
   * @param mo
   *          Specified MO
   * @param custClassList
   *          Specified customization classes
   * @param pDoc
   *          Specified PDocument (can be null)
   * @return unmodifiable list of customization layers, or null if
   *         custClassList is null.
   */
  public static final List<InternalCustLayer> getCLList(RestrictedSession sess,
                                                        MetadataObject mo,
                                                        CustClassList custClassList,
                                                        PDocument pDoc)
  {

    // A null class list returns null, not an empty list. Otherwise layers follow class order, then
    // value order, and getTipDocName relies on that order.
    if (custClassList == null)
    {
      return null;
    }
    int ccCount = custClassList.size();
    List<InternalCustLayer> listCL = new ArrayList<InternalCustLayer>(ccCount);

    for (int ccIndex = 0; ccIndex < ccCount; ccIndex++)
    {
      CustomizationClass custClass = custClassList.item(ccIndex);
      appendCLs(sess, mo, custClass, pDoc, listCL);
    }

    List<InternalCustLayer> fixedResultSet = Collections.unmodifiableList(listCL);
    return fixedResultSet;
  }

  /**
   * Logging utility that generates a loggable customization class list.
   * 
   * @param custClassList
   * @return Loggable customization class list.
   */
  public static String getLoggableCCList(CustClassList custClassList)
  {
    // E.g. "CustClassList=a.B,c.D". Implementation class names are used, not layer names.
    String custClassListString = "CustClassList=";
    if (custClassList == null)
    {
      custClassListString += "<null>";
    }
    else
    {
      for (int i = 0; i < custClassList.size(); i++)
      {
        CustomizationClass currCC = custClassList.item(i);
        String currCCName = currCC.getClass().getName();
        if (i > 0)
        {
          custClassListString += ",";
        }
        custClassListString += currCCName;
      }
    }
    return custClassListString;
  }

  /**
   * Logging utility that generates a loggable customization layer list.
   * 
   * @param custLayers
   * @return Loggable customization layer list.
   */
  public static String getLoggableCLList(List<InternalCustLayer> custLayers)
  {
    // E.g. "CustomizationLayers=" followed by the customization document names, comma separated.
    String custLayersString = "CustomizationLayers=";
    if (custLayers == null)
    {
      custLayersString += "<null>";
    }
    else
    {
      int count = 0;
      for (InternalCustLayer currCL : custLayers)
      {
        if (count > 0)
        {
          custLayersString += ",";
        }
        custLayersString += currCL.getCustDocName();
        count++;
      }
    }
    return custLayersString;
  }

  /**
   * Gets the store that is responsible for an MO's customization
   * documents. Returns null if the persistence manager cannot
   * create a managed Namespace from the MO's name, for example
   * if the MO is virtual.
   * @param moRef MO reference to be look up
   * @param pMgr The persistence manager
   * @return Metadata store that is responsible for the MO's of customization
   * documents.
   */
  public static MetadataStore getCustStore(MOReference moRef,InternalPManager pMgr)
  {
    // Any InvalidNamespaceException is swallowed and gives null.
    MetadataStore store = null;
    DocumentName docName = moRef.getMOName();
    try
    {
      Namespace ns =
        Namespace.create(docName, NamespaceRestriction.CUSTOMIZATIONS);
      store = pMgr.getNamespaceRules().getStoreForNamespace(ns);
    }
    catch (InvalidNamespaceException e)
    {       
      // do nothing
    }    
    return store;
  }
  
  /**
   * Returns the name of the newest customization document. Returns
   * the name of the base document if no customizations are defined.
   * 
   * @param mo Base document to be customized.
   * @param custLayers List of customization layers
   * @return Name of the newest customization document.
   */
  public static final DocumentName getTipDocName(MetadataObject mo,
                                                  List<InternalCustLayer> custLayers)
  {
    // An empty or null list falls back to the base document name.
    if (custLayers == null || custLayers.size() == 0)
    {
      return mo.getReference().getMOName();
    }
    else
    {
      // Get the customization document name for the last registered
      // customization list.
      InternalCustLayer tipLayer = custLayers.get(custLayers.size() - 1);
      return tipLayer.getCustDocName();
    }     
  }
   /*
   * Encode and validate layer value.
   *
   * @param layerValue Layer value.
   * @param pkgName Package
   * @return encoded/validated layer value
   */
  private static String getEncodedLayerValue(String layerValue,
                                             String pkgName)
  {
    // An invalid value is reported with INVALID_LAYER_VALUE, carrying the value as passed in.
    try
    {
      return NamingUtil.validateOrEncode(layerValue, pkgName, pkgName, true,
                                         true);
    }
    catch (InvalidReferenceException e)
    {
      throw new MDSRuntimeException(e, MDSExceptionKey.INVALID_LAYER_VALUE, 
                             new Object[]{layerValue});
    }
  }

}
