/*
 * Exercises the RBAC group container kept beside an update center item, on a host built over a
 * temporary home. start() writes the item's nectar-rbac.xml with one group, admins, whose member
 * is alice and whose role is administer. It then loads the container's action factory, locator and
 * item listener and makes an update center named uc. The plug-in files passed in decide whether
 * the RBAC part is active.
 */
package com.cloudbees.plugins.updatecenter.separatedgroupcontainers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.updatecenter.UpdateCenter;

import hudson.model.Action;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.GroupContainerLocator;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.export.Flavor;
import org.kohsuke.stapler.export.ModelBuilder;

class UpdateCenterProxyGroupContainerTest {
    private static final String TYPE = UpdateCenterProxyGroupContainer.class.getName();

    @TempDir Path home;

    private UpdateCenter start(String... plugins) throws Exception {
        Files.createDirectories(home.resolve("plugins"));
        for (String plugin : plugins) {
            Files.createFile(home.resolve("plugins/" + plugin + ".jpi"));
        }
        Files.createDirectories(home.resolve("jobs/uc"));
        Files.writeString(home.resolve("jobs/uc/nectar-rbac.xml"), "<" + TYPE + "><groups><nectar.plugins.rbac.groups.Group>"
                + "<name>admins</name><members><string>alice</string></members><roles><string>administer</string></roles>"
                + "</nectar.plugins.rbac.groups.Group></groups></" + TYPE + ">");
        new Jenkins(home.toFile(), "http://localhost:8080/").loadExtensions(
                UpdateCenterProxyGroupContainer.TransientActionFactoryImpl.class,
                UpdateCenterProxyGroupContainer.GroupContainerLocatorImpl.class,
                UpdateCenterProxyGroupContainer.UpdateCenterProxyGroupContainerListener.class);
        return new UpdateCenter(Jenkins.get(), "uc");
    }

    @Test void itemHasItsOwnGroups() throws Exception {
        var uc = start("nectar-rbac");
        // With the RBAC plug-in the item gains two actions, groups before roles.
        assertEquals(List.of("groups", "roles"), uc.getAllActions().stream().map(Action::getUrlName).toList());
        var container = (UpdateCenterProxyGroupContainer<?>) GroupContainerLocator.locate(uc);
        // A second lookup gives the same instance, so the container is made once per item and
        // kept.
        assertSame(container, GroupContainerLocator.locate(uc));
        // The container's url is the item's url, job/uc/, plus groups/. Its settings file is the
        // one start() wrote under the item folder, and its ACL is the host strategy's ACL for the
        // item itself.
        assertEquals("job/uc/groups/", container.getUrl());
        assertEquals(home.resolve("jobs/uc/nectar-rbac.xml").toString(), container.getConfigFile().toString());
        assertSame(Jenkins.get().getAuthorizationStrategy().getACL(uc), container.getACL());
        var out = new StringWriter();
        // Exporting at depth 1 shows the group read from that file, with its name, member and
        // role.
        new ModelBuilder().get(UpdateCenterProxyGroupContainer.class).writeTo(container, 1, Flavor.JSON.createDataWriter(null, out));
        var group = JSONObject.fromObject(out.toString()).getJSONArray("groups").getJSONObject(0);
        assertEquals("admins", group.getString("name"));
        assertEquals(List.of("alice"), group.getJSONArray("members"));
        assertEquals(List.of("administer"), group.getJSONArray("roles"));
    }

    @Test void deleteDropsTheContainer() throws Exception {
        var uc = start("nectar-rbac");
        var before = GroupContainerLocator.locate(uc);
        // Deleting removes the item folder and notifies item listeners. The next lookup then
        // builds a fresh container, which holds no groups because its file is gone.
        uc.delete();
        var after = GroupContainerLocator.locate(uc);
        assertNotSame(before, after);
        assertTrue(after.getGroups().isEmpty());
    }

    @Test void nothingWithoutRbac() throws Exception {
        // With no plug-in files the factory adds no actions and no locator yields a container.
        var uc = start();
        assertTrue(uc.getAllActions().isEmpty());
        assertNull(GroupContainerLocator.locate(uc));
    }
}
