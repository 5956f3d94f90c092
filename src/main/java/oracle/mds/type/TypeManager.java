package oracle.mds.type;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarResolver;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.config.jaxb.TypeConfigType;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PManager;
import oracle.mds.type.relationships.RelationshipDef;
import oracle.mds.type.relationships.RelationshipDefProvider;

import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

/**
 * The type definitions of an MDS instance: the XML Schema files that its type-config names,
 * read into one grammar. It gives the element declarations, the metadata items that the
 * declarations carry in their xsd:annotation/xsd:appinfo, and the relationship definitions
 * of the types.
 */
public class TypeManager
{
  /** The namespace of the metadata items in xsd:appinfo. */
  public static final String MDS_NAMESPACE = "http://xmlns.oracle.com/mds";

  private TypeManager(List<URL> schemaUrls)
    throws MDSException
  {
    mSchemaUrls = Collections.unmodifiableList(schemaUrls);
    try
    {
      mGrammar = GrammarResolver.createGrammarResolver(mSchemaUrls);
    }
    catch (IOException e)
    {
      throw new MDSException(e, MDSExceptionKey.TYPE_DEFINITION_NOT_READ, e.getMessage());
    }
    catch (SAXException e)
    {
      throw new MDSException(e, MDSExceptionKey.TYPE_DEFINITION_NOT_READ, e.getMessage());
    }
    mMetadataProvider = new MetadataProvider(mGrammar);
    mRelationshipDefProvider = new RelationshipDefProvider(readRelationshipDefs());
  }

  /**
   * Reads the schema files that a type-config names. Each entry of its type-definitions is a
   * <code>url</code>, a <code>file</code> path, a <code>classpath</code> resource name (found
   * through the thread's context class loader) or an <code>mds</code> document name (read
   * through the persistence manager); the files they include or import are read too, relative
   * to the including file.
   * @param typeConfig the type-config, or null for an instance without type definitions
   * @param pManager the persistence manager that reads <code>mds</code> entries, or null
   * @return the type definitions
   * @throws MDSException TYPE_DEFINITION_NOT_READ {what} when an entry can't be found or read as
   *         an XML Schema; what is "kind value" or the reader's message
   */
  public static TypeManager createTypeManager(TypeConfigType typeConfig, PManager pManager)
    throws MDSException
  {
    List<URL> urls = new ArrayList<URL>();
    if (typeConfig != null && typeConfig.getTypeDefinitions() != null)
    {
      for (JAXBElement<String> entry : typeConfig.getTypeDefinitions().getUrlOrMdsOrFile())
        urls.add(toURL(entry.getName().getLocalPart(), entry.getValue(), pManager));
    }
    return new TypeManager(urls);
  }

  /**
   * @param namespace the namespace of a global element, null or "" for none
   * @param localName its local name
   * @return the element's declaration, or null when the type definitions have none
   */
  public ElementDef getElementDef(String namespace, String localName)
  {
    return mGrammar.getElementDef(QualifiedName.getQualifiedName(namespace, localName));
  }

  /**
   * @param key a path of element names from a global element (its attribute name is ignored)
   * @return the declaration of the path's last element, or null when the type definitions have
   *         none
   */
  public ElementDef getElementDef(XmlKey key)
  {
    return (key == null) ? null : mGrammar.findElementDef(key.getElementQNamePath());
  }

  /**
   * @return the provider of the declarations' metadata items, for example
   *         {http://xmlns.oracle.com/mds}customizationAllowed
   */
  public MetadataProvider getMetadataProvider()
  {
    return mMetadataProvider;
  }

  /**
   * @return the provider of the types' relationship definitions
   */
  public RelationshipDefProvider getRelationshipDefProvider()
  {
    return mRelationshipDefProvider;
  }

  /**
   * @return the grammar the type definitions were read into
   */
  public GrammarResolver getGrammarResolver()
  {
    return mGrammar;
  }

  /**
   * The type definitions as a JAXP schema, to validate documents of a namespace against. It is
   * made from all the schema files on the first call.
   * @param namespace the namespace of a document's root element
   * @return the schema, or null when the type definitions declare no element of that namespace
   * @throws MDSException TYPE_DEFINITION_NOT_READ when the files can't be compiled
   */
  public synchronized Schema getSchema(String namespace)
    throws MDSException
  {
    boolean declared = false;
    for (ElementDef def : mGrammar.getElementDefs())
    {
      if (def.getQualifiedName().getNamespace().equals(namespace == null ? "" : namespace))
        declared = true;
    }
    if (!declared)
      return null;
    if (mSchema == null)
    {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      factory.setResourceResolver(new MdsResourceResolver(mSchemaUrls));
      Source[] sources = new Source[mSchemaUrls.size()];
      try
      {
        for (int i = 0; i < sources.length; i++)
        {
          URL url = mSchemaUrls.get(i);
          sources[i] = new StreamSource(url.openStream(), url.toExternalForm());
        }
        mSchema = factory.newSchema(sources);
      }
      catch (IOException e)
      {
        throw new MDSException(e, MDSExceptionKey.TYPE_DEFINITION_NOT_READ, e.getMessage());
      }
      catch (SAXException e)
      {
        throw new MDSException(e, MDSExceptionKey.TYPE_DEFINITION_NOT_READ, e.getMessage());
      }
    }
    return mSchema;
  }

  /**
   * Turns one type-definitions entry into the URL of its schema file.
   */
  private static URL toURL(String kind, String value, PManager pManager)
    throws MDSException
  {
    String location = (value == null) ? "" : value.trim();
    URL url = null;
    try
    {
      if (kind.equals("url"))
        url = new URL(location);
      else if (kind.equals("file"))
        url = new File(location).getAbsoluteFile().toURI().toURL();
      else if (kind.equals("classpath"))
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
          loader = TypeManager.class.getClassLoader();
        String name = location.startsWith("/") ? location.substring(1) : location;
        url = loader.getResource(name);
      }
      else if (kind.equals("mds") && pManager != null)
        url = new URL(null, MDS_PROTOCOL + ":" + location, new MdsURLHandler(pManager));
    }
    catch (MalformedURLException e)
    {
      throw new MDSException(e, MDSExceptionKey.TYPE_DEFINITION_NOT_READ, kind + " " + value);
    }
    if (url == null)
      throw new MDSException(MDSExceptionKey.TYPE_DEFINITION_NOT_READ, kind + " " + value);
    return url;
  }

  /**
   * Collects the relationship definitions: every attribute declaration of a complex type that
   * carries an mds:relationship item gives one for that type.
   */
  private List<RelationshipDef> readRelationshipDefs()
  {
    QualifiedName item = QualifiedName.getQualifiedName(MDS_NAMESPACE, "relationship");
    List<RelationshipDef> defs = new ArrayList<RelationshipDef>();
    for (Type type : mGrammar.getTypes())
    {
      if (type.isSimple())
        continue;
      for (AttributeDef attr : type.getAttributeDefs())
      {
        Element rel = attr.getAppInfo(item);
        if (rel == null)
          continue;
        QualifiedName name = attr.getQualifiedName();
        defs.add(new RelationshipDef(new TypeKey(type),
                                     new QName(name.getNamespace(), name.getName()),
                                     emptyToNull(rel.getAttribute("toParentRole")),
                                     emptyToNull(rel.getAttribute("toChildRole")),
                                     "true".equals(rel.getAttribute("guidReference").trim())));
      }
    }
    return defs;
  }

  private static String emptyToNull(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }

  /**
   * Opens mds:/a/b.xsd URLs: the content of document /a/b.xsd, read through a persistence
   * manager. A schemaLocation relative to such a URL resolves to another one.
   */
  private static final class MdsURLHandler
    extends URLStreamHandler
  {
    MdsURLHandler(PManager pManager)
    {
      mPManager = pManager;
    }

    @Override
    protected URLConnection openConnection(final URL url)
    {
      return new URLConnection(url)
      {
        @Override
        public void connect()
        {
        }

        @Override
        public InputStream getInputStream()
          throws IOException
        {
          try
          {
            PDocument doc = mPManager.getDocument(mPManager.createPContext(),
                                                  DocumentName.create(url.getPath()));
            if (doc == null)
              throw new FileNotFoundException(url.toExternalForm());
            return doc.getInputStream();
          }
          catch (MDSIOException e)
          {
            throw new IOException(e);
          }
          catch (ReferenceException e)
          {
            throw new IOException(e);
          }
        }
      };
    }

    private final PManager mPManager;
  }

  /**
   * Lets the JAXP schema compiler follow includes and imports of schema files read through a
   * persistence manager; other locations are left to the compiler.
   */
  private static final class MdsResourceResolver
    implements LSResourceResolver
  {
    MdsResourceResolver(List<URL> urls)
    {
      for (URL url : urls)
        add(url);
    }

    public LSInput resolveResource(String type, String namespaceURI, String publicId,
                                   String systemId, String baseURI)
    {
      URL base = (baseURI == null) ? null : mMdsUrls.get(baseURI);
      if (base == null || systemId == null)
        return null;
      try
      {
        URL url = new URL(base, systemId);
        add(url);
        DOMImplementationLS ls = (DOMImplementationLS)
          DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        LSInput input = ls.createLSInput();
        input.setByteStream(url.openStream());
        input.setSystemId(url.toExternalForm());
        return input;
      }
      catch (Exception e)
      {
        // The compiler then reports the location it can't read.
        return null;
      }
    }

    private void add(URL url)
    {
      if (MDS_PROTOCOL.equals(url.getProtocol()))
        mMdsUrls.put(url.toExternalForm(), url);
    }

    private final Map<String, URL> mMdsUrls = new HashMap<String, URL>();
  }

  private static final String MDS_PROTOCOL = "mds";

  private final List<URL>               mSchemaUrls;
  private final GrammarResolver         mGrammar;
  private final MetadataProvider        mMetadataProvider;
  private final RelationshipDefProvider mRelationshipDefProvider;
  private Schema                        mSchema;
}
