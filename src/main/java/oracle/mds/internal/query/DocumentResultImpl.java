package oracle.mds.internal.query;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.mds.core.Predicate;
import oracle.mds.naming.LocalReference;
import oracle.mds.naming.ResourceName;
import oracle.mds.persistence.MDSGUID;
import oracle.mds.query.QueryResult;

/**
 * A document or package that a listing found.
 */
public class DocumentResultImpl implements QueryResult
{
  /**
   * Makes the result.
   * @param name the document or package name
   * @param type "DOCUMENT" or "PACKAGE"
   * @param guid the document's GUID, or null
   * @param rootElement the document's root element, or null
   * @param localRef the element a reference condition matched, or null
   * @param role the role of the matched reference, or null
   * @param predicates the retrieved extended metadata property values, or null
   */
  public DocumentResultImpl(ResourceName name, String type, MDSGUID guid,
                            QName rootElement, LocalReference localRef,
                            String role,
                            Map<Predicate, List<String>> predicates)
  {
    mName = name;
    mType = type;
    mGUID = guid;
    mRoot = rootElement;
    mLocalRef = localRef;
    mRole = role;
    mPredicates = predicates;
  }

  @Override
  public ResourceName getResourceName()
  {
    return mName;
  }

  @Override
  public String getType()
  {
    return mType;
  }

  @Override
  public MDSGUID getGUID()
  {
    return mGUID;
  }

  @Override
  public QName getRootElement()
  {
    return mRoot;
  }

  @Override
  public LocalReference getLocalReference()
  {
    return mLocalRef;
  }

  @Override
  public String getRole()
  {
    return mRole;
  }

  @Override
  public List<String> getPredicateValues(Predicate predicate)
  {
    return (mPredicates == null) ? null : mPredicates.get(predicate);
  }

  @Override
  public String toString()
  {
    return mName.getAbsoluteName() + (mLocalRef == null ? "" : "#" + mLocalRef);
  }

  private final ResourceName mName;
  private final String mType;
  private final MDSGUID mGUID;
  private final QName mRoot;
  private final LocalReference mLocalRef;
  private final String mRole;
  private final Map<Predicate, List<String>> mPredicates;
}
