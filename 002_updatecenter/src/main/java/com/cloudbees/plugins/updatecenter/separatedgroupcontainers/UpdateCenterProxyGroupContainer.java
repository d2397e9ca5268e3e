/*
 * Gives each update center its own RBAC group container, stored in nectar-rbac.xml in that update
 * center's root directory. The locator keeps one container per update center in a weak-keyed
 * cache. It creates the container and loads it from disk on first access. The action factory
 * exposes that container's action and a Roles object on every update center. The listener evicts
 * the cache entry when an update center is deleted. Each container holds a mix-in and an action in
 * transient fields; the constructors and readResolve rebuild them so they are never null after
 * creation or deserialization.
 */
package com.cloudbees.plugins.updatecenter.separatedgroupcontainers;

import com.cloudbees.plugins.updatecenter.AbstractUpdateCenter;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ExtensionList;
import hudson.XmlFile;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerAction;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerMixIn;
import nectar.plugins.rbac.groups.StandardProxyGroupContainer;
import nectar.plugins.rbac.roles.Roles;

import org.jenkinsci.plugins.variant.OptionalExtension;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.export.Exported;

public class UpdateCenterProxyGroupContainer<T extends AbstractUpdateCenter<?>> extends StandardProxyGroupContainer<T, UpdateCenterProxyGroupContainer<T>> {
    private static final Logger LOGGER = Logger.getLogger(UpdateCenterProxyGroupContainer.class.getName());
    private static final long serialVersionUID = 2542240140626917688L;

    @NonNull
    private transient GroupContainerMixIn<UpdateCenterProxyGroupContainer<T>> mixIn;
    @NonNull
    private transient GroupContainerAction<UpdateCenterProxyGroupContainer<T>> action;

    @DataBoundConstructor
    public UpdateCenterProxyGroupContainer(List<Group> groups) {
        super(groups);

        // Both transient helpers are built from this instance, so they must be recreated whenever
        // a new object is built or restored.
        this.mixIn = new GroupContainerMixIn(this);
        this.action = new GroupContainerAction(this);
    }

    public UpdateCenterProxyGroupContainer(T container) {
        super(container);

        this.mixIn = new GroupContainerMixIn(this);
        this.action = new GroupContainerAction(this);
    }

    @Override
    protected Object readResolve() {
        super.readResolve();
        this.mixIn = new GroupContainerMixIn(this);
        this.action = new GroupContainerAction(this);
        // Restored groups are pointed back at this container, so each group's parent is the
        // restored instance.
        for ( Group g: this.getGroups() ) {
            g.setParent(this);
        }
        return this;
    }

    @Override
    @Exported
    public List<Group> getGroups() {
        return super.getGroups();
    }

    @Override
    @Exported
    public Set<String> getRoleFilters() {
        return super.getRoleFilters();
    }

    @Override
    public GroupContainer getParent() {
        T owner = this.getContainer();
        if ( owner != null ) {
            ItemGroup parent = owner.getParent();
            GroupContainer container = GroupContainerLocator.locate(parent);
            if ( container != null ) {
                return container;
            }
        }
        // Falls back to the root Jenkins container when there is no owner or the owner's parent
        // group has no container of its own.
        return GroupContainerLocator.locate(Jenkins.get());
    }

    @Override
    public String getUrl() {
        T owner = this.getContainer();
        if ( owner == null ) {
            return null;
        }
        // Appends the action's URL name to the owner URL: with an owner URL of a/ and an action
        // URL name of b, the result is a/b/.
        return owner.getUrl()+action.getUrlName()+'/';
    }

    @Override
    @Restricted(NoExternalUse.class)
    public XmlFile getConfigFile() {
        T container = this.getContainer();
        if ( container == null ) {
            return null;
        }
        File rootDir = container.getRootDir();
        // Null when there is no owner, so there is nowhere to read or save the group
        // configuration.
        return new XmlFile(new File(rootDir, "nectar-rbac.xml"));
    }

    @Override
    public ACL getACL() {
        // Permissions come from the owning update center as seen by the global authorization
        // strategy, not from this container.
        return Jenkins.get().getAuthorizationStrategy().getACL(this.getContainer());
    }

    @Override
    public GroupContainerMixIn<UpdateCenterProxyGroupContainer<T>> getTarget() {
        return mixIn;
    }

    @Override
    public Object getContainerTarget() {
        return this.getContainer();
    }

    @OptionalExtension(requirePlugins = "nectar-rbac")
    public static final class TransientActionFactoryImpl extends TransientActionFactory<AbstractUpdateCenter> {

        @Override public Class<AbstractUpdateCenter> type() {
            return AbstractUpdateCenter.class;
        }

        @Override public Collection<? extends Action> createFor(@NonNull AbstractUpdateCenter uc) {
            // The action comes from the cached container, so repeated calls for the same update
            // center return the same action instance.
            return Arrays.asList(GroupContainerLocatorImpl.getInstance().getOrCreateGroupContainer(uc).action,
                    new Roles(uc));
        }

    }

    @OptionalExtension(requirePlugins = "nectar-rbac")
    public static class GroupContainerLocatorImpl extends GroupContainerLocator {

        @Restricted(NoExternalUse.class)
        @VisibleForTesting
        public final Cache<AbstractUpdateCenter, UpdateCenterProxyGroupContainer> groupContainerCache =
                Caffeine.newBuilder().weakKeys().build();

        private static GroupContainerLocatorImpl getInstance() {
            // Expects exactly one registered instance of this locator.
            return ExtensionList.lookupSingleton(GroupContainerLocatorImpl.class);
        }

        private UpdateCenterProxyGroupContainer getOrCreateGroupContainer(AbstractUpdateCenter uc) {
            // The loader runs only when no container is cached for this update center; later calls
            // reuse the stored instance.
            return groupContainerCache.get(uc, (owner) -> {
                UpdateCenterProxyGroupContainer c = new UpdateCenterProxyGroupContainer(owner);
                try {
                    c.loadFromXml();
                } catch (IOException e) {
                    // A failed load is logged and the container is still cached and returned,
                    // starting from whatever state the constructor gave it.
                    LOGGER.log(Level.SEVERE, "Error reading the rbac configuration of the jon " + owner.getDisplayName(), e);
                }
                return c;
            });
        }

        @Override
        protected boolean isLocatable(Class clazz) {
            // Subclasses of AbstractUpdateCenter are locatable too.
            return AbstractUpdateCenter.class.isAssignableFrom(clazz);
        }

        @Override
        public GroupContainer get(Object owner) {
            if (owner instanceof AbstractUpdateCenter) {
                return getOrCreateGroupContainer((AbstractUpdateCenter)owner);
            }
            // Owners of any other type get null from this locator.
            return null;
        }
    }

    @OptionalExtension(requirePlugins = "nectar-rbac")
    public static class UpdateCenterProxyGroupContainerListener extends ItemListener {
        @Override
        public void onDeleted(@NonNull Item item) {
            if (item instanceof AbstractUpdateCenter) {
                // Removes the cached container, so an update center created later with the same
                // identity does not reuse the deleted one's groups.
                GroupContainerLocatorImpl.getInstance().groupContainerCache.invalidate((AbstractUpdateCenter)item);
            }
        }
    }
}
