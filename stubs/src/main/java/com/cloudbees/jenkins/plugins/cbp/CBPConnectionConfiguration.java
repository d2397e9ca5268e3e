/*
 * Stand-in for the platform integration plug-in's connection settings (another program, not
 * served here): configured when the stored platform url is not blank.
 */
package com.cloudbees.jenkins.plugins.cbp;

import jenkins.model.GlobalConfiguration;

import org.jenkinsci.plugins.variant.OptionalExtension;

@OptionalExtension(requirePlugins = "cloudbees-cbp-unify-integration")
public class CBPConnectionConfiguration extends GlobalConfiguration {
    private String url;

    public CBPConnectionConfiguration() {
        load();
    }

    public boolean isConfigured() {
        return url != null && !url.isBlank();
    }
}
