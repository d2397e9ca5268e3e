/* Stand-in for the Jenkins host's plug-in manager: a plug-in is installed when its file is in the plugins folder. */
package hudson;

import java.io.File;

public class PluginManager {
    private final File pluginsDir;

    public PluginManager(File pluginsDir) {
        this.pluginsDir = pluginsDir;
    }

    public PluginWrapper getPlugin(String shortName) {
        boolean installed = new File(pluginsDir, shortName + ".jpi").exists()
                || new File(pluginsDir, shortName + ".hpi").exists();
        return installed ? new PluginWrapper() : null;
    }
}
