/*
 * Reports whether the CloudBees platform integration plugin that matches a tool type is installed
 * and configured, and gives that plugin's display name. The no-argument methods read the tool type
 * from Util and delegate to the ByToolType variants.
 */
package com.cloudbees.jenkins.plugins.insights.deprecation;

import com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.cbp.oc.OcCBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.insights.util.Util;

import hudson.ExtensionList;

import jenkins.model.Jenkins;

public final class CBPIntegrationHelper {

    private CBPIntegrationHelper() {
        // utility class
    }

    public static boolean isCbpIntegrationInstalled() {
        String toolType = Util.getToolType();
        return isCbpIntegrationInstalledByToolType(toolType);
    }

    public static boolean isCbpIntegrationInstalledByToolType(String toolType) {
        // The null-safe comparison means a null or unknown tool type selects the controller
        // plugin.
        if ("CJOC".equals(toolType)) {
            return isPluginInstalled("cloudbees-cbp-unify-integration-oc");
        } else {
            return isPluginInstalled("cloudbees-cbp-unify-integration");
        }
    }

    private static boolean isPluginInstalled(String plugin) {
        // Only presence under that short name is checked, not whether the plugin is enabled.
        return Jenkins.get().getPluginManager().getPlugin(plugin) != null;
    }

    public static boolean isCbpIntegrationConfigured() {
        String toolType = Util.getToolType();
        return isCbpIntegrationConfiguredByToolType(toolType);
    }

    public static boolean isCbpIntegrationConfiguredByToolType(String toolType) {
        // Checked first because lookupSingleton throws when no instance of the connection
        // configuration is registered.
        if (!isCbpIntegrationInstalledByToolType(toolType)) {
            return false;
        }

        if ("CJOC".equals(toolType)) {
            return ExtensionList.lookupSingleton(OcCBPConnectionConfiguration.class).isConfigured();
        } else {
            return ExtensionList.lookupSingleton(CBPConnectionConfiguration.class).isConfigured();
        }
    }


    /**
     * The name matches the plugin that isCbpIntegrationInstalledByToolType checks for the same
     * tool type.
     */
    public static String getCbpIntegrationPluginNameByToolType(String toolType) {
        if ("CJOC".equals(toolType)) {
            return "CloudBees Platform Integration Plugin :: OC";
        } else {
            return "CloudBees Platform Integration Plugin :: Controllers";
        }
    }
}
