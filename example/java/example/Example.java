package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.mds.core.IsolationLevel;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.SessionOptions;

import org.w3c.dom.Document;

/**
 * Makes an instance from example/mds-config.xml, opens a session in French, reads two MOs and
 * prints their documents (home.xml with the "site" layer "acme" and its translation laid over
 * it), then asks for an MO that isn't there.
 */
public class Example {

  /**
   * Runs the example from the root of the project.
   * @param args not used
   * @throws Exception on any failure
   */
  public static void main(String[] args) throws Exception {
    MDSInstance instance;
    try (InputStream in = new FileInputStream("example/mds-config.xml")) {
      instance = MDSInstance.createInstance(in);
    }
    MDSSession session = instance.createSession(
      new SessionOptions(IsolationLevel.READ_COMMITTED, Locale.FRENCH, null), null);
    for (String name : new String[] { "/pages/home.xml", "/pages/about.xml" }) {
      MetadataObject mo = session.getMetadataObject(MOReference.create(name));
      System.out.println(name + " " + mo.getParts());
      System.out.println(print(mo.getDocument()));
    }
    try {
      session.getMetadataObject(MOReference.create("/pages/missing.xml"));
    } catch (MetadataNotFoundException e) {
      System.out.println("/pages/missing.xml: " + e);
    }
  }

  private static String print(Document doc) throws Exception {
    StringWriter out = new StringWriter();
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }
}
