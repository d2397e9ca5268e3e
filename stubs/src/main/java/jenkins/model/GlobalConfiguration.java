/* Stand-in for the Jenkins host's global settings, stored in <home>/<class name>.xml. */
package jenkins.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class GlobalConfiguration {
    protected void load() {
        XmlFile file = new XmlFile(new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml"));
        try {
            if (file.exists()) {
                file.unmarshal(this);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
