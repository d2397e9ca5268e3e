/* Stand-in for the Jenkins host's action, served under its URL name. */
package hudson.model;

public interface Action {
    String getUrlName();
}
