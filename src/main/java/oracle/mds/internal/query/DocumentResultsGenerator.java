package oracle.mds.internal.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MOReference;
import oracle.mds.core.Predicate;
import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.internal.dependency.Dependency;
import oracle.mds.internal.dependency.DependencyParser;
import oracle.mds.internal.util.NamingUtil;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Id;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.MOName;
import oracle.mds.naming.NamespaceRestriction;
import oracle.mds.naming.PackageName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.query.QueryItem;
import oracle.mds.query.QueryIterator;
import oracle.mds.query.QueryResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Evaluates a query's condition in memory, over the DOM of each document:
 * for a store that cannot query itself (a file store), and for the
 * documents a session changed. In a document listing a document matches
 * when the condition holds for it (an attribute, element or text condition
 * holds for some element); in an element listing each element is tested,
 * attribute, element and text conditions on the element itself.
 */
public class DocumentResultsGenerator
{
  /**
   * Makes a generator.
   * @param query the query
   * @param isDocs whether documents (rather than elements) are listed
   */
  public DocumentResultsGenerator(QueryImpl query, boolean isDocs)
  {
    mQuery = query;
    mIsDocs = isDocs;
  }

  /**
   * Adds the results that one (changed) document gives.
   * @param part the document
   * @param results the list added to
   * @param guid the document's GUID, or null
   */
  public void searchDocument(MOPart part, List<QueryResult> results, MDSGUID guid)
  {
    Doc doc = new Doc(part.getDocumentName(), null, guid);
    try
    {
      doc.mDom = part.getMOPartContent().getDocument();
    }
    catch (MDSIOException e)
    {
      throw new MDSRuntimeException(e);
    }
    search(doc, results);
  }

  /**
   * Searches every document of a store. Unless the query asks for every
   * document type, only base documents (none under a "mdssys" package) are
   * searched. A package listing adds the packages holding documents that the
   * condition's name conditions reach.
   * @param connection the store's connection
   * @return the results
   * @throws MDSIOException if the store cannot be read
   */
  public QueryIterator searchStore(MetadataStoreConnection connection)
    throws MDSIOException
  {
    PContext pContext = getPContext();
    List<QueryResult> results = new ArrayList<QueryResult>();
    TreeSet<String> packages = new TreeSet<String>();
    for (DocumentName name : connection.listDocuments(pContext, "/"))
    {
      if (!mQuery.isAllDocTypes() && !NamingUtil.isBaseName(name))
      {
        continue;
      }
      PDocument pDoc = connection.getDocument(pContext, name);
      if (pDoc != null)
      {
        Doc doc = new Doc(name, pDoc, pDoc.getGUID());
        search(doc, results);
      }
      for (String pkg = name.getPackageName(); mQuery.isListPackages() &&
           pkg.length() > 1; pkg = pkg.substring(0, pkg.lastIndexOf('/')))
      {
        packages.add(pkg);
      }
    }
    for (String pkg : packages)
    {
      Doc pkgDoc = new Doc(null, null, null);
      pkgDoc.mPackage = pkg;
      if (eval((ConditionImpl) mQuery.getCondition(), pkgDoc, null))
      {
        try
        {
          results.add(new DocumentResultImpl(PackageName.createPackageName(pkg), "PACKAGE",
                                             null, null, null, null, null));
        }
        catch (ReferenceException e)
        {
          // a directory whose name is no package name holds no results
        }
      }
    }
    return new ListIterator(results);
  }

  /**
   * Adds the results of one document.
   */
  private void search(Doc doc, List<QueryResult> results)
  {
    ConditionImpl cond = (ConditionImpl) mQuery.getCondition();
    try
    {
      if (mIsDocs)
      {
        if (eval(cond, doc, null))
        {
          results.add(new DocumentResultImpl(doc.mName, "DOCUMENT", doc.mGUID, doc.root(),
                                             doc.mLocalRef, doc.mRole, predicates(doc)));
        }
        return;
      }
      if (doc.dom() == null)
      {
        return;
      }
      for (Element elem : doc.elements())
      {
        doc.mRole = null;
        doc.mLocalRef = null;
        if (eval(cond, doc, elem))
        {
          List<QueryItemValue> values = new ArrayList<QueryItemValue>();
          for (QueryItem item : mQuery.getRetrievedItems())
          {
            values.add(new QueryItemValue(item, attr(elem, item.getNamespace(),
                                                     item.getItemName())));
          }
          results.add(new ElementResultImpl(doc.mName, doc.root(), doc.mGUID, doc.mIds.get(elem),
                                            qname(elem), doc.mRole, values));
        }
      }
    }
    catch (MDSIOException e)
    {
      throw new MDSRuntimeException(e);
    }
  }

  /**
   * Tests a condition on a document (elem null: some element of it) or on
   * one of its elements. On a package only name conditions are tested.
   */
  private boolean eval(ConditionImpl cond, Doc doc, Element elem)
    throws MDSIOException
  {
    if (cond == null)
    {
      return true;
    }
    if ("AND".equals(cond.getLogical()))
    {
      return eval(cond.getFirstCondition(), doc, elem) &&
        eval(cond.getSecondCondition(), doc, elem);
    }
    if ("OR".equals(cond.getLogical()))
    {
      return eval(cond.getFirstCondition(), doc, elem) ||
        eval(cond.getSecondCondition(), doc, elem);
    }
    if (doc.mPackage != null)
    {
      return !(cond instanceof NameConditionImpl) ||
        packageMatches((NameConditionImpl) cond, doc.mPackage);
    }
    switch (cond.getConditionType())
    {
      case NAME_CONDITION:
        return nameMatches((NameConditionImpl) cond, doc.mName);
      case MOTYPE_CONDITION:
        MOTypeConditionImpl type = (MOTypeConditionImpl) cond;
        QName root = doc.root();
        return root != null && root.getLocalPart().equals(type.getElementName()) &&
          (type.getNamespace() == null || type.getNamespace().length() == 0 ||
           type.getNamespace().equals(root.getNamespaceURI())) &&
          (elem == null || elem == doc.dom().getDocumentElement());
      case MDX_CONDITION:
        return mdxMatches((MDXConditionImpl) cond, doc);
      case MDX_NULL_CONDITION:
        return !mdxMatches((MDXConditionImpl) cond, doc);
      case REFERENCE_TO_CONDITION:
      case REFERENCE_FROM_CONDITION:
        return referenceMatches((ReferenceConditionImpl) cond, doc, elem);
      default:
        if (elem != null)
        {
          return elementMatches(cond, doc, elem);
        }
        if (doc.dom() != null)
        {
          for (Element e : doc.elements())
          {
            if (elementMatches(cond, doc, e))
            {
              return true;
            }
          }
        }
        return false;
    }
  }

  /**
   * Tests an attribute, element or text condition on one element.
   */
  private boolean elementMatches(ConditionImpl cond, Doc doc, Element elem)
    throws MDSIOException
  {
    if (cond instanceof AttributeConditionImpl)
    {
      return attributeMatches((AttributeConditionImpl) cond, elem);
    }
    if (cond instanceof TextConditionImpl)
    {
      return text(elem).equals(((TextConditionImpl) cond).getTextValue().trim());
    }
    ElementConditionImpl ec = (ElementConditionImpl) cond;
    return (ec.getElementName() == null ||
            (ec.getElementName().equals(elem.getLocalName()) &&
             nsMatches(ec.getNamespace(), elem.getNamespaceURI()))) &&
      eval(ec.getSubcondition(), doc, elem);
  }

  private static boolean attributeMatches(AttributeConditionImpl cond, Element elem)
  {
    String value = attr(elem, cond.getNamespace(), cond.getAttributeName());
    String op = cond.getComparator();
    String[] values = cond.getAttributeStringValues();
    if (value == null)
    {
      return false;
    }
    if (cond.getAttributeNumberValue() != null)
    {
      try
      {
        return compare(new BigDecimal(value.trim()).compareTo(
                         new BigDecimal(cond.getAttributeNumberValue().toString())), op);
      }
      catch (NumberFormatException e)
      {
        return false;
      }
    }
    if (op == null)
    {
      return Arrays.asList(values).contains(value);
    }
    boolean ignoreCase = op.startsWith("~");
    op = ignoreCase ? op.substring(1) : op;
    if (op.endsWith("LIKE"))
    {
      return like(value, values[0], ignoreCase);
    }
    return compare(ignoreCase ? value.toUpperCase().compareTo(values[0].toUpperCase()) :
                   value.compareTo(values[0]), op);
  }

  private static boolean compare(int cmp, String op)
  {
    return op.equals("=") ? cmp == 0 : op.equals("<>") ? cmp != 0 :
      op.equals("<") ? cmp < 0 : op.equals("<=") ? cmp <= 0 :
      op.equals(">") ? cmp > 0 : cmp >= 0;
  }

  /**
   * Matches a SQL LIKE pattern: "%" any text, "_" one character, "\" escapes.
   */
  private static boolean like(String value, String pattern, boolean ignoreCase)
  {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++)
    {
      char c = pattern.charAt(i);
      if (c == '\\' && i + 1 < pattern.length())
      {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      }
      else
      {
        regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL |
                           (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0))
      .matcher(value).matches();
  }

  private static boolean nameMatches(NameConditionImpl cond, DocumentName name)
  {
    String abs = name.getAbsoluteName();
    String pkg = cond.getPackagePath();
    if (!restrictionMatches(cond, abs))
    {
      return false;
    }
    if (pkg != null && !(pkg.equals("/") && cond.getRecursive()))
    {
      pkg = (pkg.length() > 1 && pkg.endsWith("/")) ? pkg.substring(0, pkg.length() - 1) : pkg;
      if (cond.getRecursive() ? !abs.startsWith(pkg + "/") :
          !name.getPackageName().equals(pkg))
      {
        return false;
      }
    }
    String doc = cond.getDocumentName();
    return doc == null || like(name.getLocalName(), doc, false);
  }

  /**
   * A package is reached by a name condition when it lies in the condition's
   * package (directly, unless recursive) and in none of its excluded packages.
   */
  private static boolean packageMatches(NameConditionImpl cond, String pkg)
  {
    String scope = cond.getPackagePath();
    scope = scope.endsWith("/") ? scope : scope + "/";
    String parent = pkg.substring(0, pkg.lastIndexOf('/') + 1);
    return restrictionMatches(cond, pkg + "/") &&
      (cond.getRecursive() ? pkg.startsWith(scope) : parent.equals(scope));
  }

  private static boolean restrictionMatches(NameConditionImpl cond, String abs)
  {
    NamespaceRestriction nsr = cond.getNamespaceRestriction();
    if (nsr != null && (nsr == NamespaceRestriction.BASE) == abs.contains("/mdssys/cust/"))
    {
      return false;
    }
    if (cond.getExcludedPackages() != null)
    {
      for (String excluded : cond.getExcludedPackages())
      {
        if (abs.startsWith(excluded))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Whether the document's MDX document has the property's element (with the
   * condition's value, when it has one).
   */
  private boolean mdxMatches(MDXConditionImpl cond, Doc doc) throws MDSIOException
  {
    Document mdx = doc.mdx();
    if (mdx != null)
    {
      for (Element e : elements(mdx))
      {
        String value = isProperty(e, cond.getPredicateNamespace(), cond.getPredicateName()) ?
          e.getTextContent() : null;
        if (value != null && (cond.getValue() == null ||
            (cond.isCaseInsensitive() ? value.equalsIgnoreCase(cond.getValue()) :
             value.equals(cond.getValue()))))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A reference-to condition holds for the elements of this document that
   * reference its object (or element); a reference-from condition for the
   * elements of this document that its object (or element) references (the
   * root element for a reference to the whole document). The matching
   * reference's role and, in a document listing, the local reference are
   * kept on the document for its result.
   */
  private boolean referenceMatches(ReferenceConditionImpl cond, Doc doc, Element elem)
    throws MDSIOException
  {
    MOReference target = cond.getReference().getMOReference();
    LocalReference targetLocal = cond.getReference().getLocalReference();
    boolean to = cond instanceof ReferenceToConditionImpl;
    List<Object[]> deps;
    if (to)
    {
      if (doc.dom() == null)
      {
        return false;
      }
      doc.elements();
      deps = doc.mDeps;
    }
    else
    {
      deps = parentRefs((ReferenceFromConditionImpl) cond);
    }
    for (Object[] pair : deps)
    {
      Dependency dep = (Dependency) pair[1];
      String[] roles = cond.getRoles();
      String role = cond.isToParentRole() ? dep.getToParentRole() : dep.getToChildRole();
      if (roles != null && !Arrays.asList(roles).contains(role))
      {
        continue;
      }
      boolean matches;
      LocalReference local;
      if (to)
      {
        matches = sameDocument(dep, target.getName(), target.getGUID()) &&
          (targetLocal == null || targetLocal.equals(dep.getParentId())) &&
          (elem == null || elem == pair[0]);
        local = dep.getChildId();
        role = dep.getToChildRole();
      }
      else
      {
        matches = (targetLocal == null || targetLocal.equals(dep.getChildId())) &&
          sameDocument(dep, doc.mName.getAbsoluteName(), doc.mGUID);
        local = dep.getParentId();
        role = dep.getToParentRole();
        if (matches && elem != null && doc.dom() != null)
        {
          doc.elements();
          matches = (local == null) ? elem == doc.mDom.getDocumentElement() :
            local.equals(doc.mIds.get(elem));
        }
      }
      if (matches)
      {
        doc.mRole = role;
        doc.mLocalRef = local;
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a dependency's parent is the given document: by GUID for a GUID
   * reference, by name otherwise.
   */
  private static boolean sameDocument(Dependency dep, String name, MDSGUID guid)
  {
    return dep.isGuidReference() ?
      guid != null && guid.equals(dep.getParentDocRef().getGUID()) :
      dep.getParentDocName().getAbsoluteName().equals(name);
  }

  /**
   * The references of a reference-from condition's object, read once per
   * execution.
   */
  private List<Object[]> parentRefs(ReferenceFromConditionImpl cond) throws MDSIOException
  {
    if (cond.getFileParentRefs() == null)
    {
      Doc child;
      try
      {
        DocumentName name = DocumentName.create(cond.getReference().getMOReference().getName());
        child = new Doc(name, mQuery.getMDSInstance().getPersistenceManager()
                        .getDocument(getPContext(), name), null);
      }
      catch (ReferenceException e)
      {
        throw new MDSRuntimeException(e);
      }
      if (child.dom() != null)
      {
        child.elements();
      }
      cond.setFileParentRefs(child.mDeps);
    }
    return cond.getFileParentRefs();
  }

  /**
   * The retrieved properties of a document: the property elements of its MDX
   * document's root.
   */
  private Map<Predicate, List<String>> predicates(Doc doc)
    throws MDSIOException
  {
    List<Predicate> preds = mQuery.getRetrievedPredicates();
    if (preds.isEmpty() || doc.mdx() == null)
    {
      return null;
    }
    Element entry = doc.mMdx.getDocumentElement();
    Map<Predicate, List<String>> values = new HashMap<Predicate, List<String>>();
    for (Predicate p : preds)
    {
      String value =
        property(entry, p.getQName().getNamespaceURI(), p.getQName().getLocalPart());
      if (value != null)
      {
        values.put(p, Arrays.asList(value));
      }
    }
    return values;
  }

  private PContext getPContext()
  {
    // Session changes are searched before the query has its PContext.
    return (mQuery.getPContext() != null) ? mQuery.getPContext() :
      mQuery.getMDSSession().getPContext();
  }

  /**
   * The value of an attribute: namespace null for any, "" for none.
   */
  private static String attr(Element elem, String ns, String name)
  {
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      String local = (a.getLocalName() == null) ? a.getName() : a.getLocalName();
      if (local.equals(name) && nsMatches(ns, a.getNamespaceURI()) &&
          !"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
      {
        return a.getValue();
      }
    }
    return null;
  }

  /**
   * The value of an MDX entry's property: the text of its child element of
   * that name, or null.
   */
  private static String property(Element entry, String ns, String name)
  {
    for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && isProperty((Element) n, ns, name))
      {
        return n.getTextContent();
      }
    }
    return null;
  }

  /** Whether an element of an MDX document is the property of that name. */
  private static boolean isProperty(Element e, String ns, String name)
  {
    return !e.hasAttribute("ref") && name.equals(e.getLocalName()) &&
      nsMatches(ns, e.getNamespaceURI());
  }

  private static boolean nsMatches(String wanted, String actual)
  {
    return wanted == null ||
      wanted.equals(actual == null ? "" : actual);
  }

  /**
   * An element's own text, trimmed.
   */
  private static String text(Element elem)
  {
    StringBuilder sb = new StringBuilder();
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        sb.append(n.getNodeValue());
      }
    }
    return sb.toString().trim();
  }

  private static QName qname(Element elem)
  {
    String ns = elem.getNamespaceURI();
    return new QName(ns == null ? "" : ns,
                     elem.getLocalName() == null ? elem.getTagName() : elem.getLocalName());
  }

  private static List<Element> elements(Document dom)
  {
    List<Element> list = new ArrayList<Element>();
    addElements(dom.getDocumentElement(), list);
    return list;
  }

  private static void addElements(Element elem, List<Element> list)
  {
    list.add(elem);
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        addElements((Element) n, list);
      }
    }
  }

  /**
   * One document being searched, its DOM read when first needed; or one
   * package (mPackage) being tested against name conditions.
   */
  private class Doc
  {
    Doc(DocumentName name, PDocument pDoc, MDSGUID guid)
    {
      mName = name;
      mPDoc = pDoc;
      mGUID = guid;
    }

    Document dom() throws MDSIOException
    {
      if (mDom == null && mPDoc != null && mPDoc.isXML())
      {
        mDom = mPDoc.getDocument();
        mPDoc = null;
      }
      return mDom;
    }

    QName root() throws MDSIOException
    {
      return (dom() == null) ? null : qname(mDom.getDocumentElement());
    }

    /**
     * The elements in document order; the walk also gives each element's
     * id and references, through the dependency parser and the types.
     */
    List<Element> elements() throws MDSIOException
    {
      if (mElements == null)
      {
        mElements = DocumentResultsGenerator.elements(dom());
        MDSInstance mds = mQuery.getMDSInstance();
        mParser = new DependencyParser(mName, mDom, mds.getTypeManager(),
                                       mds.getFileTypeManager(), false)
        {
          @Override
          public void startElement(Element elem)
          {
            super.startElement(elem);
            Id id = getCurrentComponentId();
            if (id != null)
            {
              mIds.put(elem, id);
            }
            List<Dependency> all = getTypedDependencies();
            for (int i = mDeps.size(); i < all.size(); i++)
            {
              mDeps.add(new Object[] { elem, all.get(i) });
            }
          }
        };
        walk(mDom.getDocumentElement());
      }
      return mElements;
    }

    private void walk(Element elem)
    {
      mParser.startElement(elem);
      for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          walk((Element) n);
        }
      }
      mParser.endElement(elem.getNamespaceURI(), elem.getLocalName(), elem.getTagName());
    }

    /**
     * The document's MDX document, or null if it has none.
     */
    Document mdx() throws MDSIOException
    {
      if (!mMdxRead)
      {
        mMdxRead = true;
        PDocument pDoc = mQuery.getMDSInstance().getPersistenceManager()
          .getDocument(getPContext(), NamingUtil.generateMDXDocName((MOName) mName));
        mMdx = (pDoc == null) ? null : pDoc.getDocument();
      }
      return mMdx;
    }

    private final DocumentName mName;
    private final MDSGUID mGUID;
    private PDocument mPDoc;
    private Document mDom;
    private String mPackage;
    private List<Element> mElements;
    private DependencyParser mParser;
    private final Map<Element, Id> mIds = new IdentityHashMap<Element, Id>();
    /** Pairs of the element holding a reference and the reference. */
    private final List<Object[]> mDeps = new ArrayList<Object[]>();
    private Document mMdx;
    private boolean mMdxRead;
    private String mRole;
    private LocalReference mLocalRef;
  }

  /**
   * Hands out a list of results in batches.
   */
  private static class ListIterator implements QueryIterator
  {
    ListIterator(List<QueryResult> results)
    {
      mResults = results;
    }

    @Override
    public List<QueryResult> fetch(int arraySize)
    {
      int end = Math.min(mNext + arraySize, mResults.size());
      List<QueryResult> batch = new ArrayList<QueryResult>(mResults.subList(mNext, end));
      mNext = end;
      return batch;
    }

    @Override
    public void close()
    {
      mNext = mResults.size();
    }

    private final List<QueryResult> mResults;
    private int mNext;
  }

  private final QueryImpl mQuery;
  private final boolean mIsDocs;
}
