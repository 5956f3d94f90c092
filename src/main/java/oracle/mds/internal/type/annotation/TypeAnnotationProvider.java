package oracle.mds.internal.type.annotation;

import oracle.bali.xml.grammar.GrammarResolver;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.type.TypeManager;

/**
 * Reads the MDS type annotations (AnnotationPropertyName) of a TypeManager's declarations.
 */
public class TypeAnnotationProvider
{
  private TypeAnnotationProvider(TypeManager typeManager)
  {
    mTypeManager = typeManager;
  }

  /**
   * @param typeManager the type definitions
   * @return a provider of that TypeManager's annotations
   */
  public static TypeAnnotationProvider getOrCreateInstance(TypeManager typeManager)
  {
    return new TypeAnnotationProvider(typeManager);
  }

  /**
   * @return the grammar of the type definitions, for deriving child element keys
   */
  public GrammarResolver getGrammarResolver()
  {
    return mTypeManager.getGrammarResolver();
  }

  /**
   * @param key names an element declaration
   * @param name the annotation
   * @return the annotation's text (for example "true"), or null when the declaration has none
   */
  public Object getAnnotationValue(XmlKey key, AnnotationPropertyName name)
  {
    return mTypeManager.getMetadataProvider().getMetadataItem(key, name.getQualifiedName());
  }

  private final TypeManager mTypeManager;
}
