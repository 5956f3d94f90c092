package oracle.mds.core;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.internal.core.InternalMOContent;
import oracle.mds.internal.model.BaseDocBuilder;
import oracle.mds.internal.model.ContentModelPipeline;
import oracle.mds.internal.model.MOPartContentProxy;
import oracle.mds.internal.mopart.MOPartImpl;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.MOName;
import oracle.mds.persistence.PManager;

/**
 * An object read from the repository through a session: a name and a content.
 */
public abstract class MDSObject {

  MDSObject(InternalMOContent moc) {
    mContent = moc;
  }

  /**
   * Returns the object's reference.
   * @return the reference
   */
  public MOReference getReference() {
    return ((MOContent) mContent).getMOReference();
  }

  /**
   * Returns the object's absolute name.
   * @return the name
   */
  public String getName() {
    return getReference().getName();
  }

  /**
   * Returns the instance the object was read through.
   * @return the instance
   */
  public MDSInstance getMDSInstance() {
    return ((MOContent) mContent).getMDSInstance();
  }

  /**
   * Returns the documents the object is made of.
   * @return an immutable list with at least the base document's part
   */
  public abstract List<MOPart> getParts();

  /**
   * Returns the documents that were asked for to make the object, found or not.
   * @return an immutable list of parts
   */
  public abstract List<MOPart> getRequestedParts();

  /**
   * Returns whether the object can be changed.
   * @return true when mutable
   */
  public abstract boolean isMutable();

  /**
   * Returns whether the object is new and not yet saved.
   * @return true when new
   */
  public abstract boolean isNew();

  /**
   * Returns whether the object was changed in its session.
   * @return true when updated
   */
  public abstract boolean isUpdated();

  /**
   * Returns when the object's documents were last changed.
   * @param clearStaleCachedData true to drop content read before a change
   * @param aggressiveCheck true to also look for documents that appeared since the read
   * @return the time in milliseconds
   */
  public abstract long lastModified(boolean clearStaleCachedData, boolean aggressiveCheck);

  /**
   * Returns whether a document of the object changed since its content was read.
   * @return true when stale
   */
  public abstract boolean isStale();

  InternalMOContent getMOContent() {
    return mContent;
  }

  void setMOContent(InternalMOContent moc) {
    mContent = moc;
  }

  /**
   * Makes the pipeline of an MO's base document alone.
   * @param mds the instance
   * @param pMgr the persistence manager the document is read through
   * @param moRef the MO's reference
   * @param mutable whether the pipeline is for an updatable MO
   * @return the pipeline
   */
  static ContentModelPipeline createBasePipeline(MDSInstance mds, PManager pMgr,
                                                 MOReference moRef, boolean mutable) {
    MOName name = moRef.getMOName();
    MOPart part = MOPartImpl.createBaseMOPart(name, new MOPartContentProxy(pMgr));
    List builders = new ArrayList(1);
    builders.add(new BaseDocBuilder(part, mds.getTypeManager(), mds.getFileTypeManager(),
                                    MDSReference.create(moRef, null), false));
    return new ContentModelPipeline(builders);
  }

  private InternalMOContent mContent;
}
