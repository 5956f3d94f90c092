package oracle.mds.mopart;

import oracle.mds.naming.DocumentName;

/**
 * One document of an MO: its base document, a customization document of one layer, a
 * translation document, or its extended metadata (MDX) document.
 */
public interface MOPart {

  /** The kinds of documents an MO is made of. */
  enum Type { BASE, CUSTOMIZATION, TRANSLATION, MDX }

  /** The kinds of parts a session change can affect: those of {@link Type}, and streamed objects. */
  enum MOPartType { BASE, CUSTOMIZATION, TRANSLATION, MDX, STREAMED_OBJECT_BASE }

  /**
   * Returns the kind of part, as a session change reports it.
   * @return the part type of {@link #getType()}
   */
  default MOPartType getPartType() {
    return MOPartType.valueOf(getType().name());
  }

  /**
   * Returns the kind of document.
   * @return the part's type
   */
  Type getType();

  /**
   * Returns the document's name.
   * @return the name
   */
  DocumentName getDocumentName();

  /**
   * Returns the document's content.
   * @return the content
   */
  MOPartContent getMOPartContent();
}
