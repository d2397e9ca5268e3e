/* Stand-in for the Jenkins host's system properties. */
package jenkins.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static boolean getBoolean(String name) {
        return Boolean.getBoolean(name);
    }
}
