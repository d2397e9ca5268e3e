/*
 * Base for group containers that stand in for another object. The container keeps its own group
 * list and sorted role filters, which loadFromXml reads in place from the settings file a subclass
 * names. readResolve then replaces any list missing from that file with an empty one.
 */
package nectar.plugins.rbac.groups;

import hudson.XmlFile;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.kohsuke.stapler.StaplerProxy;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * A group container that stands for another object, its container, with its groups in its own file.
 */
@ExportedBean
public abstract class StandardProxyGroupContainer<T, C extends StandardProxyGroupContainer<T, C>>
        implements GroupContainer, StaplerProxy, Serializable {
    private List<Group> groups;
    private Set<String> roleFilters = new TreeSet<>();
    /**
     * Transient, so the object stood for is not stored; it is null for a container built from a
     * group list.
     */
    private transient T container;

    public StandardProxyGroupContainer(List<Group> groups) {
        // Copies the list, so later changes to the caller's list don't reach the container.
        this.groups = new ArrayList<>(groups);
    }

    public StandardProxyGroupContainer(T container) {
        this.groups = new ArrayList<>();
        this.container = container;
    }

    public T getContainer() {
        return container;
    }

    @Override public List<Group> getGroups() {
        return groups;
    }

    @Override public Set<String> getRoleFilters() {
        return roleFilters;
    }

    @Override public abstract GroupContainerMixIn<C> getTarget();

    public abstract Object getContainerTarget();

    public void loadFromXml() throws IOException {
        XmlFile file = getConfigFile();
        // A missing file leaves the current groups untouched, so a new container starts with none.
        if (file != null && file.exists()) {
            file.unmarshal(this);
        }
    }

    protected Object readResolve() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        if (roleFilters == null) {
            roleFilters = new TreeSet<>();
        }
        return this;
    }
}
