package oracle.mds.internal.model.event;

import javax.xml.namespace.QName;

import oracle.mds.core.ConfigId;
import oracle.mds.internal.model.ImmutableModelAttribute;
import oracle.mds.internal.model.ImmutableModelDocument;
import oracle.mds.internal.model.ImmutableModelNode;
import oracle.mds.internal.model.ModelFactory;

/**
 * This is an abstract class which represents what happened to an ImmutableModelAttribute
 */
public abstract class ChangeAttributeEvent extends ChangeEvent {

  /**
   * Name parts are captured once at construction; the copy constructor copies these captured
   * values rather than reading them again from the attribute.
   */
  private ImmutableModelAttribute mAttr;
  private String mAttrLocalName;
  private String mQName;
  private String mPrefix;
  private String mAttrNamespace;

  public ChangeAttributeEvent(ImmutableModelNode srcNode,
                              ImmutableModelAttribute srcAttr,
                              ImmutableModelDocument docRootedAtParentOfSource,
                              ModelFactory factory) throws IllegalArgumentException {

    // The superclass checks node, document and factory first, so a null attribute is reported only
    // when those are all non-null.
    super(srcNode, docRootedAtParentOfSource, factory);
    if (srcAttr == null) {
      throw new IllegalArgumentException();
    }


    setupAttributeInfo(srcAttr);
  }

  /**
   * Copies the captured name parts from the original event without consulting its attribute.
   */
  public ChangeAttributeEvent(ChangeAttributeEvent copyEvent) throws IllegalArgumentException {
    super(copyEvent);
    mAttr = copyEvent.getAttribute();
    mAttrLocalName = copyEvent.getAttributeLocalName();
    mAttrNamespace = copyEvent.getAttributeNamespace();
    mPrefix = copyEvent.getAttributePrefix();
    mQName = copyEvent.getAttributeQName();


  }

  @Override
  public void accept(ChangeEventVisitor visitor) {
    visitor.visitChangeAttribute(this);
  }

  /**
   * Determine whether the changed attribute of the source of this ChangeAttributeEvent is a
   * identity attribute which configId traversal is based.
   * 
   * @return true if this event represents a Change of the attribute used as the configId identifier
   *         attribute. false otherwise
   */
  public boolean isConfigIdChanged() {
    // A config id with a non-empty identifier name decides the result on its own. The local unique
    // id is checked only when there is no config id, or its name is null or empty. In this branch
    // null and "" namespaces do not match: config namespace "" against attribute namespace null
    // gives false.
    ImmutableModelNode node = (ImmutableModelNode)this.getSource();
    ImmutableModelDocument doc = this.getModelDocument();
    ConfigId configId = doc.getConfigId(node);
    if (configId != null) {
      String configIdNS = configId.getNamespaceUri();
      String configIdName = configId.getIdentifierName();
      if ((configIdName != null) && (configIdName.length() != 0)) {
        return (((configIdNS == null) && (mAttrNamespace == null)) ||
                (configIdNS != null && configIdNS.equals(mAttrNamespace))) &&
          (configIdName.equals(mAttrLocalName));
      }
    }
    QName localIdName = doc.getLocalUniqueId(node);
    if (localIdName != null) {
      String lidName = localIdName.getLocalPart();
      String lidNS = localIdName.getNamespaceURI();
      if (lidName.equals(mAttrLocalName)) {
        // Unlike the config id check, a null or empty local id namespace matches an attribute
        // namespace that is either null or empty.
        if (lidNS == null || lidNS.length() == 0) {
          return (mAttrNamespace == null || mAttrNamespace.length() == 0);
        }
        return lidNS.equals(mAttrNamespace);
      }
    }
    return false;
  }

  /**
   * Get the model of ChangeAttributeEvent attribute
   * @return the ChangeAttributeEvent attribute
   */
  public ImmutableModelAttribute getAttribute() {
    return mAttr;
  }

  /**
   * Get the local name of the attribute whose value changed
   * @return the local name of the changed attribute
   */
  public String getAttributeLocalName() {
    return mAttrLocalName;
  }

  /**
   * Get qualified name of ChangeAttributeEvent's attribute
   * @return qualified name
   */
  public String getAttributeQName() {
    return mQName;
  }

  /**
   * The namespace of the attribute whose value changed
   * @return the namespace of the changed attribute
   */
  public String getAttributeNamespace() {
    return mAttrNamespace;
  }

  /**
   * Prefix bound to the ChangeAttributeEvent
   * @return bound prefix
   */
  public String getAttributePrefix() {
    return mPrefix;
  }

  public String toString() {
    StringBuffer logInfo = new StringBuffer(300);
    logInfo.append(super.toString()).append("    Attribute QName = ").append(getAttributeQName()).append("\n").append("    Attribute NS = ").append(getAttributeNamespace()).append("\n").append("    Attribute Prefix = ").append(getAttributePrefix()).append("\n");
    logInfo.trimToSize();
    return logInfo.toString();
  }

  /**
   * Reached only from the constructor after the null check, so srcAttr is non-null here.
   */
  private void setupAttributeInfo(ImmutableModelAttribute srcAttr) {

    mAttr = srcAttr;

    mAttrLocalName = srcAttr.getLocalName();
    mAttrNamespace = srcAttr.getNamespace();
    mQName = srcAttr.getQName();
    mPrefix = srcAttr.getPrefix();
  }

}
