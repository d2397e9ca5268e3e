/*
 * Command-line driver that plays the Jenkins host over the home folder given as its only argument.
 * It loads the extensions of the update-center group container and of both platform connection
 * settings, then reports on each part. It prints the tool type with the integration's plug-in name
 * and its installed and configured state. It then parses each file under updates as a
 * download-service response, and treats each entry under jobs as an update center item, printing
 * its actions and any located groups.
 */
package example;

import com.cloudbees.jenkins.plugins.cbp.CBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.cbp.oc.OcCBPConnectionConfiguration;
import com.cloudbees.jenkins.plugins.insights.deprecation.CBPIntegrationHelper;
import com.cloudbees.jenkins.plugins.insights.util.Util;
import com.cloudbees.plugins.updatecenter.UpdateCenter;
import com.cloudbees.plugins.updatecenter.data.ToolsEntry;
import com.cloudbees.plugins.updatecenter.separatedgroupcontainers.UpdateCenterProxyGroupContainer;

import hudson.model.Action;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;

/**
 * Does the host's part over a home folder: loads the parts' extensions and prints what they answer.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <home folder>");
            System.exit(2);
        }
        File home = new File(args[0]);
        new Jenkins(home, "http://localhost:8080/").loadExtensions(
                UpdateCenterProxyGroupContainer.TransientActionFactoryImpl.class,
                UpdateCenterProxyGroupContainer.GroupContainerLocatorImpl.class,
                UpdateCenterProxyGroupContainer.UpdateCenterProxyGroupContainerListener.class,
                CBPConnectionConfiguration.class, OcCBPConnectionConfiguration.class);

        String toolType = Util.getToolType();
        System.out.println("tool type: " + toolType);
        // The plug-in name follows the tool type printed above, while installed and configured are
        // checked for the running instance's own type.
        System.out.println(CBPIntegrationHelper.getCbpIntegrationPluginNameByToolType(toolType)
                + ": installed " + CBPIntegrationHelper.isCbpIntegrationInstalled()
                + ", configured " + CBPIntegrationHelper.isCbpIntegrationConfigured());

        for (File file : list(new File(home, "updates"))) {
            // Each file's whole text is parsed; text without the downloadService.post wrapper
            // gives a null class and no tools.
            ToolsEntry entry = new ToolsEntry(Files.readString(file.toPath()));
            System.out.println("updates/" + file.getName() + ": class " + entry.getClassName()
                    + ", tools " + entry.getTools().keySet() + ", JSON " + entry.toJSON());
        }

        for (File folder : list(new File(home, "jobs"))) {
            // Every entry under jobs is taken as an update center, plain files included, because
            // list() does not filter to folders.
            UpdateCenter item = new UpdateCenter(Jenkins.get(), folder.getName());
            System.out.println("jobs/" + folder.getName() + ": actions "
                    + item.getAllActions().stream().map(Action::getUrlName).toList());
            GroupContainer container = GroupContainerLocator.locate(item);
            if (container != null) {
                System.out.println("  groups at " + container.getUrl());
                for (Group group : container.getGroups()) {
                    System.out.println("  " + group.getName() + ": members " + group.getMembers()
                            + ", roles " + group.getRoles());
                }
            }
        }
    }

    /**
     * Sorted so the output order does not depend on the file system. A missing folder, or one that
     * cannot be listed, gives an empty array instead of null.
     */
    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
