/*
 * Checks the platform-integration helper against a throwaway Jenkins home in a temporary folder.
 * install() drops empty plug-in files, which the host's plug-in manager counts as installed, and
 * start() builds a new host that loads both connection configurations. Each configuration reads
 * its stored settings when it is built, so settings written after a start are only seen after the
 * next start.
 */
package com.cloudbees.jenkins.plugins.insights.deprecation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.cbp.oc.OcCBPConnectionConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CBPIntegrationHelperTest {
    @TempDir Path home;

    private void install(String... plugins) throws IOException {
        Files.createDirectories(home.resolve("plugins"));
        for (String plugin : plugins) {
            Files.createFile(home.resolve("plugins/" + plugin + ".jpi"));
        }
    }

    private void start() throws ReflectiveOperationException {
        new Jenkins(home.toFile(), "http://localhost:8080/")
                .loadExtensions(CBPConnectionConfiguration.class, OcCBPConnectionConfiguration.class);
    }

    @Test void installedFollowsToolType() throws Exception {
        install("cloudbees-cbp-unify-integration-oc");
        start();
        // The installed check matches the given type exactly: CJOC finds the OC plug-in, while
        // "cjoc" and null match nothing.
        assertTrue(CBPIntegrationHelper.isCbpIntegrationInstalledByToolType("CJOC"));
        assertFalse(CBPIntegrationHelper.isCbpIntegrationInstalledByToolType("cjoc"));
        assertFalse(CBPIntegrationHelper.isCbpIntegrationInstalledByToolType(null));
        // Without operations-center-server the tool type is CONTROLLER, whose plug-in is absent.
        // Adding that file flips the type to CJOC with no restart, because the plug-in lookup
        // checks the folder on each call.
        assertFalse(CBPIntegrationHelper.isCbpIntegrationInstalled());
        install("operations-center-server");
        assertTrue(CBPIntegrationHelper.isCbpIntegrationInstalled());
    }

    @Test void configuredNeedsPluginAndUrl() throws Exception {
        start();
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfigured());
        install("cloudbees-cbp-unify-integration");
        start();
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfigured());
        // The url goes into the file named after the configuration class, which the next start()
        // loads. With only the controller plug-in installed, CJOC still reads as not configured.
        Files.writeString(home.resolve(CBPConnectionConfiguration.class.getName() + ".xml"),
                "<com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration>"
                + "<url>https://platform.example</url></com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration>");
        start();
        assertTrue(CBPIntegrationHelper.isCbpIntegrationConfigured());
        assertFalse(CBPIntegrationHelper.isCbpIntegrationConfiguredByToolType("CJOC"));
    }

    @Test void pluginNames() {
        assertEquals("CloudBees Platform Integration Plugin :: OC",
                CBPIntegrationHelper.getCbpIntegrationPluginNameByToolType("CJOC"));
        assertEquals("CloudBees Platform Integration Plugin :: Controllers",
                CBPIntegrationHelper.getCbpIntegrationPluginNameByToolType("OTHER"));
    }
}
