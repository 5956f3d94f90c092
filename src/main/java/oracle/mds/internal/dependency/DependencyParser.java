package oracle.mds.internal.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.config.FileTypeManager;
import oracle.mds.core.ConfigId;
import oracle.mds.core.MDSReference;
import oracle.mds.core.MOReference;
import oracle.mds.dependency.DependencyFilter;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.core.IdRequest;
import oracle.mds.internal.core.UniqueIdEvaluator;
import oracle.mds.internal.persistence.MDSGUIDImpl;
import oracle.mds.internal.persistence.db.xdb.XDBDocParser;
import oracle.mds.internal.sandbox.SandboxUtils;
import oracle.mds.internal.type.annotation.AnnotationPropertyName;
import oracle.mds.internal.type.annotation.TypeAnnotationProvider;
import oracle.mds.internal.util.MDSLogLevel;
import oracle.mds.internal.util.MDSLogger;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Id;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.InvalidReferenceTypeException;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.type.TypeKey;
import oracle.mds.type.TypeManager;
import oracle.mds.type.relationships.RelationshipDef;
import oracle.mds.type.relationships.RelationshipDefProvider;
import oracle.mds.type.relationships.RelationshipDefs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  MDS parser for gathering MetadataObject parent/child dependency data
 *  from a document, driven either by SAX callbacks or by DOM elements.
 */

public class DependencyParser extends DefaultHandler
{

  private MDSReference mParentRefFilter;


  /**
   * Constructor given a MetadataObject name and mds dependency collection
   * needs. Convenience constructor for when no DOM document is
   * provided.
   * @param docName - the metadata object full name.
   * @param typeManager - the type manager to use for meta based parsing.
   * @param fileTypeManager - FileTypeManager
   * @param isSAX - true if SAX parsing else false for DOM parsing
   */
  protected DependencyParser(DocumentName docName, TypeManager typeManager,
                             FileTypeManager fileTypeManager, boolean isSAX)
  {
    this(docName, null, typeManager, fileTypeManager, isSAX);
  }

  /**
   * Constructor given a MetadataObject name and mds dependency collection
   * needs.
   * @param docName - the metadata object full name.
   * @param domDoc - The DOM document produced by the XML parser
   * @param typeManager - the type manager to use for meta based parsing.
   * @param fileTypeManager - FileTypeManager
   * @param isSAX - true if SAX parsing else false for DOM parsing
   */
  protected DependencyParser(DocumentName docName, Document domDoc,
                             TypeManager typeManager,
                             FileTypeManager fileTypeManager,
                             boolean isSAX)
  {
    // Dependencies are collected only for base documents. mDocumentReference is set only for them,
    // and it becomes the parent document of relative and GUID references.
    mDocumentName = docName;
    mDomDoc = domDoc;
    mFileTypeManager = fileTypeManager;
    mIsSAX = isSAX;
    mDependencies = new ArrayList<Dependency>();
    mIsBaseDocument = NamingUtil.isBaseName(docName);

    if (typeManager != null)
    {
      mTypeManager = typeManager;
      mTypeAnnotationProvider =
          TypeAnnotationProvider.getOrCreateInstance(typeManager);
      mRelationshipDefProvider = typeManager.getRelationshipDefProvider();
      mHaveTypeInfo = true;
    }

    if (!mIsBaseDocument)
      // The contents of non-base documents are not analyzed.
      mAnalyzeContents = false;
    else
    {
      // Dependencies are recorded against the mainline reference.
      mDocumentReference =
          SandboxUtils.getMainlineReference(mDocumentName);
    }


    // DOM input reuses this single adapter and re-targets it at each element in
    // startElement(Element). SAX input replaces mAttributes with each callback's Attributes.
    if (!mIsSAX)
      mAttributes = new SaxAttributesAdapter();
  }

  /**
   * Create a DependencyParser for the case where the input
   * document is an XDB document.
   * @param docName name of the MO where the DOM doc came from
   * @param domDoc the resulting DOM Document built that should be non-null
   * @param typeManager - the TypeManager
   * @param fileTypeManager - the FileTypeManager
   * @return the DependencyParser or derivation
   */
  public static DependencyParser getParserForXDB(DocumentName docName,
                                                 Document domDoc,
                                                 TypeManager typeManager,
                                                 FileTypeManager fileTypeManager)
  {
    return new XDBDocParser(docName, domDoc, typeManager, fileTypeManager);
  }

  /**
   * Convenience method to get a DependencyParser depending on the
   * parser type provided as the 4th argument.
   * @param docName -  the document name
   * @param typeManager - the TypeManager
   * @param fileTypeManager - the FileTypeManager
   * @param isSAX - true if SAX parsing type
   * @return the DependencyParser
   */
  public static DependencyParser getParser(DocumentName docName,
                                           TypeManager typeManager,
                                           FileTypeManager fileTypeManager,
                                           boolean isSAX)
  {
    return new DependencyParser(docName, typeManager, fileTypeManager, isSAX);
  }

  /**
   * Get the document name
   * @return DocumentName
   */
  public DocumentName getDocumentName()
  {
    return mDocumentName;
  }

  /**
   * SAX callback on element end. Also to be called on element end when
   * the parser is driven by DOM elements.
   * @param uri
   * @param localName
   * @param qName
   */
  public void endElement(String uri, String localName, String qName)
  {
    // This pop matches the push in constructXmlKey, which runs only under the same two flags. If
    // the root had no type, mHaveTypeInfo is already false and the root's key was popped in
    // examineComponent.
    if (mAnalyzeContents && mHaveTypeInfo)
      mXmlKeyStack.pop();
  }

  /**
   * Get TypedDependencys
   * @return List of TypedDependency objects associated with this parser.
   */
  public List<Dependency> getTypedDependencies()
  {
    return mDependencies;
  }
  
  /**
   * Function to set the child local reference
   */
  public void setChildLocalRefFilter (LocalReference childLocalRef)
  {
    mChildLocalRef = childLocalRef;
  }
  
  /**
   * Filter for parent reference
   * 
   * @param parentRef
   */
  public void setParentRefFilter(MDSReference parentRef)
  {
    mParentRefFilter = parentRef;
  }

  /**
   * To set the filter
   * @param roles
   */
  public void setToChildFilters(String [] roles)
  {
    // The role filters and the parent role filters share one array, so the last setter called
    // wins. Passing null removes the role filtering.
    if (roles == null)
      mDependencyFilters = null;
    else
    {
      // Slot 0 is left empty here. getRelationshipDefs fills it with the current element's child
      // type filter.
      mDependencyFilters = new DependencyFilter[roles.length + 1];

      for (int i= 0; i < roles.length; i++)
      {
        mDependencyFilters[i+1] = DependencyFilter.createChildRoleFilter(roles[i]);
      }
    }
  }

  public void setToParentFilters(String [] roles)
  {
    if (roles == null)
      mDependencyFilters = null;
    else
    {
      mDependencyFilters = new DependencyFilter[roles.length + 1];

      for (int i= 0; i < roles.length; i++)
      {
        mDependencyFilters[i+1] = DependencyFilter.createParentRoleFilter(roles[i]);
      }
    }
  }
  /**
   * SAX callback on element start.
   * @param nsUri
   * @param localName
   * @param qname
   * @param attrs
   */
  public void startElement(String nsUri, String localName,
                           String qname, Attributes attrs)
  {
    // A parser built for DOM input must be driven through startElement(Element) instead.
    if (!mIsSAX)
      throw new UnsupportedOperationException();

    if (mAnalyzeContents)
    {
      mAttributes = attrs;
      examineComponent(nsUri, localName, qname);
    }
  }

  /**
   * DOM counterpart of the SAX startElement callback, to be called with
   * each element when the parser is driven by a DOM document.
   * @param elem the element being started.
   */
  public void startElement(Element elem)
  {
    if (mIsSAX)
      throw new UnsupportedOperationException();

    if (mAnalyzeContents)
    {
      ((SaxAttributesAdapter)mAttributes).setElement(elem);
      mElement = elem;

      String localName = elem.getLocalName();

      // Elements from a parser that is not namespace-aware have no local name, so the tag name is
      // used.
      if (localName == null)
        localName = elem.getTagName();

     examineComponent(elem.getNamespaceURI(), localName, elem.getTagName());
    }
  }

  /**
   * Get the identifier of the current child document component
   * if there is one.
   */
  protected Id getCurrentComponentId()
  {
    return mCurrentCompId;
  }

  /**
   * Get the FileTypeManager the parser is using
   * @return the FileTypeManager
   */
  protected FileTypeManager getFileTypeManager()
  {
    return mFileTypeManager;
  }


  public void processingInstruction(String target, String data)
  {
    // Only GUID PIs found before the first element are considered.
    if (!mFirstElementStarted &&
        (target != null)      &&
        target.equals("oracle.mds.mdsguid") &&
         data != null)
    {
      // Every qualifying PI is counted, so a count above one shows duplicates. Only the first one
      // sets the GUID.
      mPICount++;

      if (mMdsGuid == null)
        // Only the first GUID PI supplies the GUID.
        mMdsGuid = MDSGUID.fromString((data.trim()));
    }
  }

  /**
   * Get GUID associated with document if present. Relevant to calling
   * context when this is a guid assigning parse
   * @return the extracted GUID value from the document being parsed.
   */
  public MDSGUID getMDSGUID()
  {
    return mMdsGuid;
  }

  /**
   * Basically tells if this is a base doc that has the guid assign attribute
   * If all there is parsed is a derivation then this will be false
   * @return true or false by the guid attribute assignment.
   */
  public boolean isGuidDocument()
  {
   // Derivations never report a GUID document.
   return mIsBaseDocument
          ? mAssignGuid
          : false;
  }


  /**
   * Count of the guid processing instructions found and processed.
   * Typically not useful for anything but validation/
   * error checking.
   * @return number of guid PIs found in input stream.
   */
  public int getGUIDPICount()
  {
    return mPICount;
  }

  /**
   * Return the root document element name.
   * @return the root documentName
   */
  public String getRootElementName()
  {
    return mRootElementName;
  }
  


  /**
   * Get the DOM Document that this parser is parsing. Should be non-null
   * only for the case when the DOM is the input to the constructor.
   * @return the Document if it exists else null.
   */
  public Document getDOMDocument()
  {
    return mDomDoc;
  }

  /**
   * Examines the current document component, determines its identifier
   * and collects its dependencies using the TypeManager for information
   * about which attributes represent dependencies.
   * @param nsUri - the namespace uri
   * @param localName - the local name of the component in question
   * @param qName - the fully qualified name of the componet in question
   */
  private void examineComponent(String nsUri, String localName, String qName)
  {
    XmlKey elemXmlKey = null;
    if (mHaveTypeInfo)
      elemXmlKey = constructXmlKey(nsUri, localName); // key (i.e., type)

    // The first element examined is the root. GUID handling and the type check happen only once,
    // here.
    if (!mFirstElementStarted)
    {
      mFirstElementStarted = true;
      mRootElementName = localName;

      if (mHaveTypeInfo &&
          TypeKey.getTypeKey(elemXmlKey, mTypeManager) == null)
      {
        // No type is found for the root element, so the document is
        // processed without type information.
        mHaveTypeInfo = false;
        // constructXmlKey already pushed the root key. Popping it keeps the stack balanced,
        // because endElement stops popping once mHaveTypeInfo is false.
        mXmlKeyStack.pop(); // must cancel it out since we encountered a null
      }

      mAssignGuid = shouldAssignGuid(elemXmlKey);

      if (mAssignGuid)
      {
        // A GUID read from a PI before the root takes priority over a newly generated one.
        if (mMdsGuid == null)
          mMdsGuid = new MDSGUIDImpl();

        // createGUIDPI increments mPICount, so the count includes the inserted PI.
        if (this instanceof XDBDocParser && (mPICount == 0))
          // XDB documents without a GUID PI get one inserted into the DOM.
          createGUIDPI();
      }
      else if (mTypeManager != null)
        // GUID assignment is not allowed for this document, so drop any
        // GUID that was found.
        mMdsGuid = null;
    }

    // The previous element's id is cleared so that an element without an id does not inherit it.
    mCurrentCompId = null;
    String badIdExMessage = null;
    String invalidIdValue = null;
    IdRequest idReq = null;
    
    if (mIsSAX)
      idReq = IdRequest.getIdRequestObjectForSAX(mAttributes, 
                                                 mDocumentReference, 
                                                 mTypeManager,
                                                 mFileTypeManager,
                                                 elemXmlKey,
                                                 null);
    else
      idReq =
          IdRequest.getIdRequestObjectForDOM(mElement, 
                                             mDocumentReference, 
                                             mTypeManager,
                                             mFileTypeManager,
                                             elemXmlKey);
                                                 
    ConfigId idAttr =
          UniqueIdEvaluator.getIdentifier( idReq);
    
    String idVal = null;
    if (idAttr != null)
    {
      if (mIsSAX)
        idVal = mAttributes.getValue(idAttr.getIdentifierName());
      else
      {
        // getNamedItemNS takes a namespace URI plus a local name, so any prefix is stripped. For
        // example, "mds:id" becomes "id".
        String idAttr0 = idAttr.getIdentifierName();
        int colonInd = idAttr0.indexOf(":");      
        if (colonInd != -1)
          idAttr0 = idAttr0.substring(colonInd+1);
        idVal   = mAttributes.getValue(idAttr.getNamespaceUri(),  idAttr0);
      }  
      try
      {
        // If the id is invalid, mCurrentCompId stays null and the invalid value is remembered for
        // the warning in collectDependencies.
        mCurrentCompId = Id.create(idVal);
      }
      catch (InvalidReferenceException refEx)
      {
        // An invalid id is reported as a warning when dependencies are
        // collected for the component.
        badIdExMessage = refEx.getErrorMessage();
        invalidIdValue = idVal;
      }
    }

    // If we were given a child's local reference only the component with
    // that id is examined further.
    if (mChildLocalRef != null)
    {
      // When a child local reference filter is set, an element with an invalid id is always
      // skipped.
      if (invalidIdValue != null ||
          (!mChildLocalRef.equals(mCurrentCompId)))
        return;
    }

    if (mHaveTypeInfo)
      collectDependencies(qName, elemXmlKey, invalidIdValue, badIdExMessage);

  }

  /**
   * Collects the dependencies declared by the attributes of the current
   * component according to its relationship definitions.
   * @param qName - the qualified name of the component
   * @param elemXmlKey - the component's xmlkey
   * @param invalidIdValue - the component's invalid id value, if any
   * @param badIdExMessage - the error message for the invalid id, if any
   */
  private void collectDependencies(String qName, XmlKey elemXmlKey,
                                   String invalidIdValue,
                                   String badIdExMessage)
  {
    // An element with no attributes yields no dependencies, but its relationship definitions are
    // still iterated.
    int attrCount = mAttributes == null ? 0 : mAttributes.getLength();
    RelationshipDefs relDefs = getRelationshipDefs(elemXmlKey);
    while (relDefs.hasNext())
    {
      RelationshipDef relDef = relDefs.next();
      QName relAttrQName = relDef.getChildAttributeName();
      for (int i = 0; i < attrCount; i++)
      {
        String attrNSURI = mAttributes.getURI(i);
        String attrName = mAttributes.getLocalName(i);
        QName attrQName = new QName(attrNSURI, attrName);
        // For each relationship definition, only the first attribute whose namespace and local
        // name match is used.
        if (relAttrQName.equals(attrQName))
        {
          // A component with an invalid id cannot be the child of a
          // dependency.
          if (invalidIdValue != null)
          {
            // One warning is logged, and all remaining relationship definitions of this element
            // are skipped.
            MDSLogger.log(MDSLogLevel.WARNING, "oracle.mds.resource.MDSErrors",
                          MDSExceptionKey.DBSTORE_BAD_COMPREF,
                          new Object[] {qName,
                                        invalidIdValue,
                                        mDocumentName,
                                        badIdExMessage});
            return;
          }
          String refValue = mAttributes.getValue(i);
          addTypedDependency(attrQName, relDef, refValue);
          break;
        }
      }
    }
  }

  /**
   * Helper method to construct create or push the qualifiedname based xmlkey
   * @param nsUri
   * @param localName
   * @return the element's xmlkey
   */
  private XmlKey constructXmlKey(String nsUri, String localName)
  {
    XmlKey elemXmlKey = null;

    if (mTypeAnnotationProvider == null)
      return null;

    // The root key is created from its own name. Every later key is derived from the key on top of
    // the stack, which belongs to the enclosing element.
    if (mDocumentElement)
    {
      elemXmlKey = ImmutableXmlKey.createElementKey(nsUri, localName);
      mDocumentElement = false;
    }
    else
    {
      XmlKey parentElemXmlkey = (XmlKey) mXmlKeyStack.peek();
      QualifiedName elemQNameObj =
        QualifiedName.getQualifiedName(nsUri, localName);
      elemXmlKey =
        DerivedXmlKey.createElementKey(mTypeAnnotationProvider.getGrammarResolver(),
                                       parentElemXmlkey,
                                       elemQNameObj);
    }

    mXmlKeyStack.push(elemXmlKey);
    return elemXmlKey;
  }

  /**
   * Helper method wrapping accessors in a provider for the subclasses
   * @param elemXmlKey
   * @return the RelationshipDefs for the child as element.
   */
  private RelationshipDefs getRelationshipDefs(XmlKey elemXmlKey)
  {
    if (mRelationshipDefProvider == null)
      return RelationshipDefs.EMPTY_REL_DEFS;

    TypeKey elemTypeKey = TypeKey.getTypeKey(elemXmlKey, mTypeManager);
    // An element without a type has no relationship definitions.
    if (elemTypeKey == null)
      return RelationshipDefs.EMPTY_REL_DEFS;

    DependencyFilter childTypeFilter =
      DependencyFilter.createChildTypeFilter(elemTypeKey);

    DependencyFilter[] depFilters;
    if (mDependencyFilters == null)
    {
     depFilters = new DependencyFilter[]{childTypeFilter};
    }
    else
    {
      // The first slot of the role filters is reserved for the type filter.
      depFilters = mDependencyFilters;
      // This writes into the shared array, so slot 0 holds the type filter of whichever element
      // was examined last.
      depFilters[0] = childTypeFilter;
    }

    return
      mRelationshipDefProvider.getRelationshipDefs(depFilters);
  }

  /**
   * Inserts a GUID processing instruction before the document element
   * of the DOM document.
   */
  private void createGUIDPI()
  {
    if (mMdsGuid != null && mDomDoc != null)
    {
      // The PI goes before the document element so that it precedes the root, the same place
      // processingInstruction accepts one.
      mDomDoc.insertBefore(mDomDoc.createProcessingInstruction("oracle.mds.mdsguid",
                                                               mMdsGuid.toString()),
                           mDomDoc.getDocumentElement());

      mPICount++;
    }
  }

  /**
   * Helper method to add a typed dependency to the list of
   * TypedDependency objects to return to user.
   * @param relAttr - The 'role-prefixed' value e.g., fromChild:deptno
   * @param relDef - the RelationshipDef object for this dependency
   * @param attrValue  the attr value in form {document}#localReference
   *                  or just localReference where that is considered
   *                  relative to the input docName for which a qualified
   *                  MDSReference is to be created.
   */
  private void addTypedDependency(QName relAttr,
                                  RelationshipDef relDef,
                                  String attrValue)
  {
    try
    {
      MOReference parentDoc = null;
      Id          parentId = null;
      boolean  guidRef = relDef.isGuidReference();

      try
      {
        // The idref can be a relative reference i.e., localReference
        // i.e., it would not include attrValue an MOName that specifies the
        // particular document name.
        MDSReference targetRef     = null;
        LocalReference parentLocRef   = null;
        if (guidRef)
        {
          // A GUID reference has the form "<guid>" or "<guid>#<localRef>" and is split at the
          // first '#'. A value starting with '#' is kept whole as the GUID text.
          String guidStr = attrValue;
          int hashPos = attrValue.indexOf("#");

          if (hashPos > 0)
          {
            guidStr = attrValue.substring(0, hashPos);
            String localRefStr = attrValue.substring(hashPos + 1);
            parentLocRef = LocalReference.createLocalReference(localRefStr);
          }

            // The parent document is identified by the current document's MO name together with
            // the referenced GUID.
            parentDoc =
                MOReference.create(mDocumentReference.getMOReference().getMOName(),
                                   MDSGUID.fromString(guidStr));
        }
        else
        {
          // A relative reference with no document part makes this throw
          // InvalidReferenceTypeException, which is handled just below.
          targetRef = MDSReference.create(attrValue);
          parentDoc = targetRef.getMOReference();
          parentLocRef = targetRef.getLocalReference();
        }

        if (parentLocRef != null)
          parentId = Id.create(parentLocRef.getLocalReferenceValue());
      }
      catch (InvalidReferenceTypeException relativeRefEx)
      {
        // The whole value is then taken as an id within the current document.
        parentDoc = mDocumentReference.getMOReference();
        parentId = Id.create(attrValue);
      }

      // Only keep the dependencies matching the parent reference filter.
      if (mParentRefFilter != null)
      {
        // The parent document must equal the filter's document. If the filter also has a local
        // reference, the dependency must have a parent id with the same value.
        LocalReference locFilter = mParentRefFilter.getLocalReference();
        MOReference    moFilter  = mParentRefFilter.getMOReference();
        // The document must match, and if the filter has a local reference
        // that must match the dependency's parent id too.
        if (!moFilter.equals(parentDoc))
          return;
        if (locFilter != null)
        {
          if (parentId == null)
            return;
          if (!locFilter.getLocalReferenceValue().equals(parentId.getLocalReferenceValue()))
            return;
        }
      }

      // mCurrentCompId may be null here when the child element carries no id.
      Dependency depnd =
        new Dependency(mCurrentCompId, parentDoc, parentId,
                       relDef.getToParentRoleName(),
                       relDef.getToChildRoleName(),
                       guidRef);

      mDependencies.add(depnd);
    }
    catch (ReferenceException refEx)
    {
      // The reference value does not specify a valid document name or
      // local name.
      if (MDSLogger.willLog(MDSLogLevel.WARNING))
      {
        // A reference that cannot be parsed is logged and dropped, and parsing goes on with the
        // next relationship.
        MDSLogger.log(MDSLogLevel.WARNING, "oracle.mds.resource.MDSErrors",
                      MDSExceptionKey.DBSTORE_BAD_REFVALUE,
                      new Object[] {relAttr.toString(),
                                    attrValue,
                                    mDocumentName,
                                    refEx.getErrorMessage()});
      }
    }
  }

  /**
   * Helper method to examine the xmlkey to see if the component as described
   * by the xmlkey argument wants guid assignment.
   * @param xmlKey
   * @return true if it should be given a guid
   */
  private boolean shouldAssignGuid(XmlKey xmlKey)
  {
    if (xmlKey != null && mTypeAnnotationProvider != null)
    {
      Object obj =
        mTypeAnnotationProvider.getAnnotationValue(xmlKey,
                                                   AnnotationPropertyName.ASSIGN_GUID);
      // The annotation value is parsed as a boolean, so anything other than "true"
      // (case-insensitive) means no GUID.
      if (obj != null)
        return Boolean.parseBoolean ((String)obj);
    }
    return false;
  }

  /**
   * Presents the attributes of a DOM element as SAX Attributes, so that
   * DOM input can be handled like SAX input.
   */
  private class SaxAttributesAdapter implements Attributes
  {
    SaxAttributesAdapter()
    {
    }

    public int getLength()
    {
      return mAttrs.getLength();
    }
    public String getURI(int index)
    {
      Node attr = mAttrs.item(index);
      return attr == null ? null : attr.getNamespaceURI();
    }
    public String getLocalName(int index)
    {
      Node attr = mAttrs.item(index);
      if (attr == null)
        return null;
      String localName = attr.getLocalName();
      // Attributes from a parser that is not namespace-aware have no local name, so the node name
      // is used.
      return localName == null ? attr.getNodeName() : localName;
    }
    public String getQName(int index)
    {
      Node attr = mAttrs.item(index);
      return attr == null ? null : attr.getNodeName();
    }
    public String getType(int index)
    {
      // DOM does not keep the declared attribute types, so every attribute is reported as CDATA.
      return "CDATA";
    }
    public String getValue(int index)
    {
      Node attr = mAttrs.item(index);
      return attr == null ? null : attr.getNodeValue();
    }
    public int getIndex(String uri, String localName)
    {
      throw new UnsupportedOperationException();
    }
    public int getIndex(String qName)
    {
      throw new UnsupportedOperationException();
    }
    public String getType(String uri, String localName)
    {
      return "CDATA";
    }
    public String getType(String qName)
    {
      return "CDATA";
    }
    public String getValue(String uri, String localName)
    {
      Node attr = mAttrs.getNamedItemNS(uri, localName);
      return attr == null ? null : attr.getNodeValue();
    }
    public String getValue(String qName)
    {
      Node attr = mAttrs.getNamedItem(qName);
      return attr == null ? null : attr.getNodeValue();
    }
    void setElement(Element elem)
    {
      mAttrs = elem.getAttributes();
    }
    private NamedNodeMap mAttrs;
  }

  // False for non-base documents, whose contents are not analyzed.
  private boolean                   mAnalyzeContents          = true;
  private Attributes                mAttributes;
  private LocalReference            mChildLocalRef;
  private Id                        mCurrentCompId;
  private List<Dependency>          mDependencies;
  private DependencyFilter[]        mDependencyFilters;
  private boolean                   mDocumentElement          = true;
  private DocumentName              mDocumentName;
  private MDSReference              mDocumentReference;
  private Element                   mElement;
  private FileTypeManager           mFileTypeManager;
  private boolean                   mIsSAX;
  private RelationshipDefProvider   mRelationshipDefProvider;
  private TypeAnnotationProvider    mTypeAnnotationProvider;
  private TypeManager               mTypeManager;
  private boolean                   mHaveTypeInfo;
  private Stack                     mXmlKeyStack       = new Stack();
  private boolean                   mFirstElementStarted; // set once the root element is seen
  private MDSGUID                   mMdsGuid;
  private boolean                   mIsBaseDocument;      // false if derivation
  private boolean                   mAssignGuid;
  private String                    mRootElementName;
  private int mPICount;
  private Document mDomDoc;

}
