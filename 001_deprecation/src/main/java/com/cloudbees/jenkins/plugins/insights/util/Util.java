package com.cloudbees.jenkins.plugins.insights.util;

import jenkins.model.Jenkins;

public final class Util {

    private Util() {
        // utility class
    }

    /**
     * "CJOC" when the running instance is an operations center, "CONTROLLER" otherwise.
     */
    public static String getToolType() {
        if (Jenkins.get().getPluginManager().getPlugin("operations-center-server") != null) {
            return "CJOC";
        }
        return "CONTROLLER";
    }
}
