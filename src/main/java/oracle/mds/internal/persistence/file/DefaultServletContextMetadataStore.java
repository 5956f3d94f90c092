package oracle.mds.internal.persistence.file;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.internal.MDSConstants;
import oracle.mds.internal.persistence.PContextImpl;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.MetadataStoreFeature;
import oracle.mds.persistence.PContext;

/**
 * A read-only metadata store of the documents of a web application: the
 * document <code>/a/b.xml</code> is the resource <code>/a/b.xml</code> of the
 * servlet context that the reading session's options carry (handed to the
 * connection as the read's context property
 * {@link MDSConstants#SERVLET_CONTEXT}); a session without one reads no
 * document. Its documents can't be listed, so the store can't be searched.
 */
public class DefaultServletContextMetadataStore extends MetadataStore
{
  /**
   * Construct a <code>DefaultServletContextMetadataStore</code> object using
   * the properties in propertyMap.
   * @param propertyMap the store's properties: it reads none
   */
  public DefaultServletContextMetadataStore(Map propertyMap)
  {
    super(false);
    mConnection = new URLMetadataStoreConnection(this)
    {
      @Override
      protected URL findURL(PContext pContext, DocumentName name)
        throws MDSIOException
      {
        Object servletContext = (pContext instanceof PContextImpl) ?
          ((PContextImpl)pContext).getInternalProperty(MDSConstants.SERVLET_CONTEXT) : null;
        if (servletContext == null)
        {
          return null;
        }
        try
        {
          return ((ServletContext)servletContext).getResource(name.getAbsoluteName());
        }
        catch (MalformedURLException e)
        {
          throw new MDSIOException(e, MDSExceptionKey.PM_READ_DOC_FAILED,
                                   name.getAbsoluteName());
        }
      }
    };
  }

  @Override
  public MetadataStoreConnection getConnection()
  {
    return mConnection;
  }

  /**
   * The documents of this store can't be listed, so it is not searched.
   * @param feature the ability asked for
   * @return false
   */
  @Override
  public boolean hasFeature(MetadataStoreFeature feature)
  {
    return false;
  }

  private final MetadataStoreConnection mConnection;
}
