package oracle.mds.internal.type.annotation;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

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
   * @return the provider of that TypeManager, shared while it is in use
   */
  public static TypeAnnotationProvider getOrCreateInstance(TypeManager typeManager)
  {
    synchronized (sInstances)
    {
      // The provider is held weakly: it refers to its TypeManager, which would otherwise never
      // leave the map.
      WeakReference<TypeAnnotationProvider> ref = sInstances.get(typeManager);
      TypeAnnotationProvider provider = (ref == null) ? null : ref.get();
      if (provider == null)
      {
        provider = new TypeAnnotationProvider(typeManager);
        sInstances.put(typeManager, new WeakReference<TypeAnnotationProvider>(provider));
      }
      return provider;
    }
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

  private static final Map<TypeManager, WeakReference<TypeAnnotationProvider>> sInstances =
    new WeakHashMap<TypeManager, WeakReference<TypeAnnotationProvider>>();

  private final TypeManager mTypeManager;
}
