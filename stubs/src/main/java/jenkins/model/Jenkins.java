/*
 * Stand-in for the Jenkins host, which no registry here serves: the running instance over a home
 * folder, its plug-ins, and its loading of extensions (with the variant plug-in's optional ones).
 */
package jenkins.model;

import hudson.PluginManager;
import hudson.model.ItemGroup;
import hudson.security.AuthorizationStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jenkinsci.plugins.variant.OptionalExtension;

public class Jenkins implements ItemGroup {
    private static Jenkins instance;

    private final File rootDir;
    private final String rootUrl;
    private final PluginManager pluginManager;
    private final AuthorizationStrategy authorizationStrategy = new AuthorizationStrategy();
    private final List<Object> extensions = new ArrayList<>();

    public Jenkins(File rootDir, String rootUrl) {
        this.rootDir = rootDir;
        this.rootUrl = rootUrl;
        this.pluginManager = new PluginManager(new File(rootDir, "plugins"));
        instance = this;
    }

    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("Jenkins is not running");
        }
        return instance;
    }

    /**
     * Creates and registers each extension, skipping one whose required plug-ins are not all installed.
     */
    public void loadExtensions(Class<?>... types) throws ReflectiveOperationException {
        for (Class<?> type : types) {
            OptionalExtension optional = type.getAnnotation(OptionalExtension.class);
            boolean installed = true;
            for (String plugin : optional == null ? new String[0] : optional.requirePlugins()) {
                installed &= pluginManager.getPlugin(plugin) != null;
            }
            if (installed) {
                extensions.add(type.getDeclaredConstructor().newInstance());
            }
        }
    }

    public List<Object> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    /**
     * Rejects a bad name with IllegalArgumentException, whereas Jenkins throws its own Failure
     * type.
     */
    public static void checkGoodName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("bad name: " + name);
        }
        for (char c : name.toCharArray()) {
            if ("?*/\\%!@#$^&|<>[]:;".indexOf(c) >= 0) {
                throw new IllegalArgumentException("unsafe character '" + c + "' in " + name);
            }
        }
    }

    @Override public File getRootDir() {
        return rootDir;
    }

    /**
     * Returns the URL fixed at construction, whereas Jenkins reads its configured location and can
     * return null when none is set.
     */
    public String getRootUrl() {
        return rootUrl;
    }

    @Override public String getUrl() {
        return "";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public AuthorizationStrategy getAuthorizationStrategy() {
        return authorizationStrategy;
    }
}
