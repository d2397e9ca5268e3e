/* Stand-in for the Jenkins host's XML settings file, read through XStream. */
package hudson;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;

public class XmlFile {
    private final File file;

    public XmlFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public Object unmarshal(Object into) throws IOException {
        // Builds a plain XStream on each call, where Jenkins' XmlFile reads through its XStream2
        // instance.
        XStream xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        try {
            return xstream.fromXML(file, into);
        } catch (XStreamException e) {
            throw new IOException("cannot read " + file, e);
        }
    }

    @Override public String toString() {
        return file.toString();
    }
}
