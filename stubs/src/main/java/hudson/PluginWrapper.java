/* Stand-in for the Jenkins host's installed plug-in. */
package hudson;

public class PluginWrapper {
}
