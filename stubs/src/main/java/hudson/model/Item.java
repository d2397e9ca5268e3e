/* Stand-in for the Jenkins host's item type. */
package hudson.model;

public interface Item {
}
