package nectar.plugins.rbac.groups;

import hudson.ExtensionList;

/**
 * Finds the group container of an object.
 */
public abstract class GroupContainerLocator {

    protected abstract boolean isLocatable(Class clazz);

    public abstract GroupContainer get(Object owner);

    /**
     * @return the first container a locator for the owner's class finds, or null
     */
    public static GroupContainer locate(Object owner) {
        for (GroupContainerLocator locator : ExtensionList.lookup(GroupContainerLocator.class)) {
            if (locator.isLocatable(owner.getClass())) {
                GroupContainer container = locator.get(owner);
                if (container != null) {
                    return container;
                }
            }
        }
        return null;
    }
}
