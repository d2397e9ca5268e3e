/* Stand-in for the Jenkins host's access control list. */
package hudson.security;

public class ACL {
}
