package nectar.plugins.rbac.groups;

import jenkins.model.Jenkins;

/**
 * The web face of a group container.
 */
public class GroupContainerMixIn<C> {
    private final C container;

    public GroupContainerMixIn(C container) {
        this.container = container;
    }

    /**
     * @param owner the object whose own URL follows the root URL
     * @return the instance's root URL
     */
    public static String getRootUrl(Object owner) {
        return Jenkins.get().getRootUrl();
    }
}
