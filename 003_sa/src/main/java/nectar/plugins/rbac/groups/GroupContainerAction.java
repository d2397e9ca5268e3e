/*
 * Action wrapping a container; it is always reached under the groups path of its owner.
 */
package nectar.plugins.rbac.groups;

import hudson.model.Action;

/**
 * Serves a group container's groups.
 */
public class GroupContainerAction<C> implements Action {
    private final C container;

    public GroupContainerAction(C container) {
        this.container = container;
    }

    @Override public String getUrlName() {
        return "groups";
    }
}
