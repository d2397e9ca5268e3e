/*
 * Holds one RBAC group's name, members and roles, exported for the remote API, together with a
 * link to the container that holds it.
 */
package nectar.plugins.rbac.groups;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * A named group of members, granted roles in its container.
 */
@ExportedBean
public class Group {
    private String name;
    private List<String> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    /**
     * Transient, so the link is not stored with the group and stays null after reading until
     * setParent is called.
     */
    private transient GroupContainer parent;

    public void setParent(GroupContainer parent) {
        this.parent = parent;
    }

    @Exported
    public String getName() {
        return name;
    }

    @Exported
    public List<String> getMembers() {
        // Returns the stored list itself, so changes made through it change the group.
        return members;
    }

    @Exported
    public List<String> getRoles() {
        return roles;
    }
}
