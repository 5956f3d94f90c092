/*
 * Holds an MO's building pipeline (the base builder, then one builder per layer) with its
 * instance, session context and reference, and derives everything else from them: the list of
 * document parts, their current times, the extended metadata (MDX) entries, a cache key, schema
 * validation and copies of the merged DOM. Subclasses decide how the merged document is built and
 * kept through getContent, getSnapshot, clearContent and isContentFetched. getIsStaleLastModified
 * compares getSnapshot with getCurrentTimes position by position, so both must follow the order of
 * getPartList. The MDX part and the MDocument wrapper are made lazily and kept under this object's
 * lock.
 */
package oracle.mds.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.core.InternalMOContent;
import oracle.mds.internal.core.MDSContext;
import oracle.mds.internal.melement.MDocument;
import oracle.mds.internal.model.BaseDocBuilder;
import oracle.mds.internal.model.ContentModelBuilder;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.internal.model.CustTransContentBuilder;
import oracle.mds.internal.model.MOPartContentProxy;
import oracle.mds.internal.model.dom.UserDataHandlerImpl;
import oracle.mds.internal.mopart.MOPartImpl;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.internal.validation.ValidationErrorHandlerImpl;
import oracle.mds.mopart.MOPart;
import oracle.mds.mopart.MOPartContent;
import oracle.mds.naming.LocalReference;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.xml.sax.SAXException;

/**
 * The content of an MO: the pipeline that builds it (base document, then each layer) and what
 * was read through it.
 */
public abstract class MOContent implements InternalMOContent {

  MOContent(MDSInstance mds, MDSContext ctx, MOReference moRef, ContentModelPipeline pipe) {
    mMDS = mds;
    mCtx = ctx;
    mMORef = moRef;
    mPipe = pipe;
  }

  /**
   * Returns the built content, building it if needed.
   * @return the merged document; callers must not change it
   */
  abstract Document getContent();

  /**
   * Returns the times of the documents when the content was built.
   * @return the times, one per document of {@link #getPartList}, or null when nothing was built
   */
  abstract long[] getSnapshot();

  /**
   * Drops the content read, so that the next read builds it again.
   */
  abstract void clearContent();

  /**
   * Returns whether the content was built and kept.
   * @return true when fetched
   */
  abstract boolean isContentFetched();

  /**
   * Stored boxed so that isSinglyOccurring returns null until this has been called once.
   */
  void setSinglyOccurring(boolean singly) {
    mSingly = Boolean.valueOf(singly);
  }

  Boolean isSinglyOccurring() {
    return mSingly;
  }

  ContentModelBuilder getFirstBuilder() {
    return mPipe.getFirstBuilder();
  }

  ContentModelPipeline getPipeline() {
    return mPipe;
  }

  MDSContext getMDSContext() {
    return mCtx;
  }

  MDSInstance getMDSInstance() {
    return mMDS;
  }

  public MOReference getMOReference() {
    return mMORef;
  }

  boolean isMutable() {
    return false;
  }

  /**
   * Makes the MDX part once, from the persistence manager of the base part's content. When that
   * content is not a MOPartContentProxy it returns null without caching, so each later call checks
   * again.
   */
  synchronized MOPart getMdxMoPart() {
    if (mMdxPart == null) {
      MOPartContent base = getFirstBuilder().getMOPart(getPContext()).getMOPartContent();
      if (!(base instanceof MOPartContentProxy)) {
        return null;
      }
      mMdxPart = MOPartImpl.createMDXMOPart(NamingUtil.generateMDXDocName(mMORef.getMOName()),
                                            new MOPartContentProxy(((MOPartContentProxy) base).getPManager()));
    }
    return mMdxPart;
  }

  /**
   * Returns every part of the pipeline, translations after the layer they translate.
   */
  List<MOPart> getPartList() {
    // The order matters because time arrays index into this list: base, layer A with a
    // translation, and layer B give [base, A, A's translation, B].
    List<MOPart> parts = new ArrayList<MOPart>();
    PContext pCtx = getPContext();
    for (Object b : mPipe.getBuilderList()) {
      parts.add(((ContentModelBuilder) b).getMOPart(pCtx));
      if (b instanceof CustTransContentBuilder) {
        parts.add(((CustTransContentBuilder) b).getTranslationDocBuilder().getMOPart(pCtx));
      }
    }
    return parts;
  }

  /**
   * Returns the current time of each document of {@link #getPartList}, 0 for a missing one.
   */
  long[] getCurrentTimes() {
    List<MOPart> parts = getPartList();
    long[] times = new long[parts.size()];
    for (int i = 0; i < times.length; i++) {
      MOPartContent moc = lookup(parts.get(i));
      // 0 stands for a document that does not exist; getIsStaleLastModified counts a change from 0
      // only when the check is aggressive.
      times[i] = moc == null ? 0 : moc.getLastModified();
    }
    return times;
  }

  /**
   * With requested true every part is kept, plus the MDX part if there is one; otherwise only the
   * base part and the parts whose document exists are kept.
   */
  List<MOPart> getParts(boolean requested) {
    List<MOPart> parts = new ArrayList<MOPart>();
    List<MOPart> all = getPartList();
    MOPart mdx = getMdxMoPart();
    if (mdx != null) {
      // getPartList builds a new list on each call, so appending here changes nothing shared.
      all.add(mdx);
    }
    for (MOPart part : all) {
      if (requested || part.getType() == MOPart.Type.BASE || lookup(part) != null) {
        parts.add(part);
      }
    }
    return parts;
  }

  /**
   * A null localRef selects the root entry; otherwise the entry is the first element child of the
   * root whose ref attribute equals localRef's string. Each element child of the entry is one
   * property, and only matches of attrQName are kept when it is given. Returns null when there is
   * no MDX document, no entry or no property.
   */
  public ExtendedMetadata getExtendedMetadata(LocalReference localRef, QualifiedName attrQName) {
    MOPart mdx = getMdxMoPart();
    MOPartContent moc = mdx == null ? null : lookup(mdx);
    Document doc;
    try {
      doc = moc == null ? null : moc.getDocument();
    } catch (MDSIOException e) {
      throw new MDSRuntimeException(e);
    }
    if (doc == null) {
      return null;
    }
    Element entry = null;
    Element root = doc.getDocumentElement();
    if (localRef == null) {
      entry = root;
    } else {
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE &&
            localRef.toString().equals(((Element) n).getAttribute(MDX_REF))) {
          entry = (Element) n;
          break;
        }
      }
    }
    if (entry == null) {
      return null;
    }
    ExtendedMetadata mdxValues = new ExtendedMetadata();
    for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Children that carry ref are entries of their own, not properties of this entry.
      if (n.getNodeType() != Node.ELEMENT_NODE || ((Element) n).hasAttribute(MDX_REF)) {
        continue;
      }
      String ns = n.getNamespaceURI();
      String name = n.getLocalName();
      // Null namespaces compare as empty, so an attrQName with a null namespace matches an element
      // that has no namespace.
      if (attrQName != null &&
          !(name.equals(attrQName.getName()) &&
            (ns == null ? "" : ns).equals(attrQName.getNamespace() == null ? "" :
                                          attrQName.getNamespace()))) {
        continue;
      }
      mdxValues.addValue(new Predicate(ns, name), n.getTextContent());
    }
    return mdxValues.isEmpty() ? null : mdxValues;
  }

  /**
   * Builder 0, the base, is skipped. An MO with no layers gets an empty layer string, and layers
   * with cache keys k1 and k2 give "k1,k2".
   */
  MOKey getMOKey(QName type) {
    StringBuilder layers = new StringBuilder();
    List builders = mPipe.getBuilderList();
    for (int i = 1; i < builders.size(); i++) {
      if (i > 1) {
        layers.append(",");
      }
      layers.append(((ContentModelBuilder) builders.get(i)).getCacheKey());
    }
    return new MOKey(mMORef.getName(), type, layers.toString());
  }

  /**
   * With no snapshot (nothing built yet, or content that is never kept) the result is never stale.
   * The returned time is the largest current time, or 0 when no document exists.
   */
  LastModifiedStatus getIsStaleLastModified(boolean clearStale, boolean aggressive,
                                            boolean needLastModified, boolean unused) {
    long[] now = getCurrentTimes();
    long[] then = getSnapshot();
    boolean stale = false;
    if (then != null) {
      // Example: with then=[100,0] and now=[100,50], a non-aggressive check finds nothing stale,
      // while an aggressive one finds the second document changed.
      for (int i = 0; i < now.length && !stale; i++) {
        // A document missing at the read only counts when the check is aggressive.
        stale = (then[i] != 0 || aggressive) && now[i] != then[i];
      }
    }
    // Dropping the content makes the next getContent build it again from the current documents.
    if (stale && clearStale) {
      clearContent();
    }
    long last = 0;
    for (long t : now) {
      last = Math.max(last, t);
    }
    return new LastModifiedStatus(last, stale);
  }

  /**
   * Only schema validation is done, against the schema registered for typeName's namespace; with
   * no typeName or no such schema nothing is checked.
   */
  void validate(MDSSession sess, ValidationType[] types, QName typeName,
                ValidationErrorHandlerImpl handler) throws ValidationException {
    Schema schema;
    try {
      schema = typeName == null ? null : mMDS.getTypeManager().getSchema(typeName.getNamespaceURI());
    } catch (oracle.mds.exception.MDSException e) {
      throw new MDSRuntimeException(e);
    }
    if (schema == null) {
      return;
    }
    Validator validator = schema.newValidator();
    validator.setErrorHandler(handler);
    try {
      validator.validate(new DOMSource(getContent()));
    } catch (SAXException e) {
      // the handler has recorded it
    } catch (java.io.IOException e) {
      throw new MDSRuntimeException(e);
    }
    // Checked after the run because the handler records errors that need not end it with an
    // exception.
    if (!handler.getErrors().isEmpty()) {
      throw new ValidationException(mMORef.getName(), handler.getErrors());
    }
  }

  /**
   * Returns a deep copy in a new document, so the caller may change it without touching the shared
   * merged content.
   */
  public Object getDocument(boolean includeCustLayerInfo) {
    Document content = getContent();
    Document ret = content.getImplementation().createDocument(null, null, null);
    // Holds the shared content's lock so that other code locking it does not interleave with the
    // import.
    synchronized (content) {
      Element top = content.getDocumentElement();
      Element copy = (Element) ret.importNode(top, true);
      ret.appendChild(copy);
      // The user data of the merged content stays with it; the copy gets its own.
      stripLayerInfo(copy);
      if (includeCustLayerInfo) {
        // Layer data is copied node by node from the original, since the copy was just stripped of
        // it.
        copyLayerInfo(top, copy);
      }
    }
    return ret;
  }

  /**
   * Makes a new wrapper whenever getContent returns a different Document object, for example after
   * clearContent and a rebuild; it compares identity, not equality.
   */
  synchronized MDocument getMDocument() {
    Document content = getContent();
    if (mMDoc == null || mMDocSource != content) {
      mMDoc = new MDocument(content);
      mMDocSource = content;
    }
    return mMDoc;
  }

  Object getMElemBean() {
    return getMDocument();
  }

  /**
   * Returns null rather than building the content; a root with no namespace gives the empty
   * namespace URI.
   */
  QName getRootQName() {
    if (!isContentFetched()) {
      return null;
    }
    Element root = getContent().getDocumentElement();
    return new QName(root.getNamespaceURI() == null ? "" : root.getNamespaceURI(),
                     root.getLocalName());
  }

  PContext getPContext() {
    return mCtx.getPContext();
  }

  MOPartContent lookup(MOPart part) {
    return BaseDocBuilder.lookup(part, getPContext());
  }

  @Override
  public String toString() {
    // Lists the layer builders without the base, comma separated, in the same order as getMOKey.
    StringBuilder sb = new StringBuilder();
    List builders = mPipe.getBuilderList();
    for (int i = 1; i < builders.size(); i++) {
      if (i > 1) {
        sb.append(",");
      }
      sb.append(builders.get(i));
    }
    return sb.toString();
  }

  /**
   * Walks both trees in step: attributes are matched by name (namespace and local name when the
   * attribute has a local name), and children are paired by position, stopping at the shorter
   * list. Only keys that have data on the source node are set.
   */
  private static void copyLayerInfo(Node from, Node to) {
    for (String key : LAYER_KEYS) {
      Object data = from.getUserData(key);
      if (data != null) {
        to.setUserData(key, data, UserDataHandlerImpl.sharedInstance());
      }
    }
    if (from.getNodeType() == Node.ELEMENT_NODE) {
      NamedNodeMap attrs = from.getAttributes();
      NamedNodeMap toAttrs = to.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr a = (Attr) attrs.item(i);
        Node t = a.getLocalName() == null ? toAttrs.getNamedItem(a.getName()) :
          toAttrs.getNamedItemNS(a.getNamespaceURI(), a.getLocalName());
        if (t != null) {
          copyLayerInfo(a, t);
        }
      }
    }
    for (Node f = from.getFirstChild(), t = to.getFirstChild(); f != null && t != null;
         f = f.getNextSibling(), t = t.getNextSibling()) {
      copyLayerInfo(f, t);
    }
  }

  /**
   * Setting null removes each key from the node, its attributes and all of its descendants.
   */
  private static void stripLayerInfo(Node node) {
    for (String key : LAYER_KEYS) {
      node.setUserData(key, null, null);
    }
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        stripLayerInfo(attrs.item(i));
      }
    }
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      stripLayerInfo(n);
    }
  }

  /**
   * The user-data keys that carry customization layer information; stripLayerInfo and
   * copyLayerInfo act only on these.
   */
  private static final String[] LAYER_KEYS = {
    UserDataHandlerImpl.HAS_CUSTOMIZED_INFO,
    UserDataHandlerImpl.OWNER_CUSTOMIZED_LAYER_PROPERTY,
    UserDataHandlerImpl.MODIFYING_CUSTOMIZED_LAYERS_PROPERTY,
    UserDataHandlerImpl.IS_TIP_CUSTOMIZED_PROPERTY,
    UserDataHandlerImpl.IS_CUSTOMIZED_BY_NON_TIP_LAYERS_PROPERTY };

  /** The attribute of an MDX entry that names the element it describes. */
  static final String MDX_REF = "ref";

  private final MDSInstance mMDS;
  private final MDSContext mCtx;
  private final MOReference mMORef;
  private final ContentModelPipeline mPipe;
  /**
   * Null until setSinglyOccurring is called.
   */
  private Boolean mSingly;
  /**
   * Set lazily by getMdxMoPart.
   */
  private MOPart mMdxPart;
  private MDocument mMDoc;
  /**
   * The Document that mMDoc wraps, kept so that getMDocument can tell when the content was
   * rebuilt.
   */
  private Document mMDocSource;
}
