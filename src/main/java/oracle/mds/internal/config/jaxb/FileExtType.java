package oracle.mds.internal.config.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file extension of a file-type-config. Nothing reads its content, so it binds no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="file-ext-type")
public class FileExtType {

    public FileExtType() {
        super();
    }

    /**
     * A file type of a file extension. It binds no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name="")
    public static class FileType {

        public FileType() {
            super();
        }
    }
}
