/* Stand-in for the Jenkins host's container of items. */
package hudson.model;

import java.io.File;

public interface ItemGroup {
    String getUrl();

    File getRootDir();
}
