/*
 * Action serving an item's roles, always reached under that item's roles path.
 */
package nectar.plugins.rbac.roles;

import hudson.model.AbstractItem;
import hudson.model.Action;

/**
 * Serves the roles of an item.
 */
public class Roles implements Action {
    private final AbstractItem item;

    public Roles(AbstractItem item) {
        this.item = item;
    }

    @Override public String getUrlName() {
        return "roles";
    }
}
