/* Stand-in for the Jenkins host's launcher flags; the host's test harness sets isUnitTest. */
package hudson;

public class Main {
    public static boolean isUnitTest = false;
}
