/*
 * Contract through which RBAC code reads any holder's groups, role filters, ACL, settings file and
 * URL, and walks up to its parent holder.
 */
package nectar.plugins.rbac.groups;

import hudson.XmlFile;
import hudson.security.ACL;

import java.util.List;
import java.util.Set;

/**
 * Something that holds RBAC groups.
 */
public interface GroupContainer {

    GroupContainer getParent();

    String getUrl();

    XmlFile getConfigFile();

    ACL getACL();

    List<Group> getGroups();

    Set<String> getRoleFilters();
}
