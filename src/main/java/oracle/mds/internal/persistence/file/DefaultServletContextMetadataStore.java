package oracle.mds.internal.persistence.file;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreConnection;
import oracle.mds.persistence.MetadataStoreFeature;
import oracle.mds.persistence.PContext;

/**
 * A read-only metadata store of the documents of a web application: the
 * document <code>/a/b.xml</code> is the resource <code>/a/b.xml</code> of the
 * application's servlet context. Its documents can't be listed, so the store
 * can't be searched.
 */
public class DefaultServletContextMetadataStore extends MetadataStore
{
  /**
   * Construct the store of a web application.
   * @param servletContext the application's servlet context
   */
  public DefaultServletContextMetadataStore(ServletContext servletContext)
  {
    super(false);
    mServletContext = servletContext;
    mConnection = new URLMetadataStoreConnection(this)
    {
      @Override
      protected URL findURL(PContext pContext, DocumentName name)
        throws MDSIOException
      {
        try
        {
          return mServletContext.getResource(name.getAbsoluteName());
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

  private final ServletContext mServletContext;
  private final MetadataStoreConnection mConnection;
}
