/* Stand-in for the Jenkins host's authorization strategy, unsecured: one ACL for every item. */
package hudson.security;

import hudson.model.AbstractItem;

public class AuthorizationStrategy {
    private final ACL acl = new ACL();

    public ACL getACL(AbstractItem item) {
        return acl;
    }
}
