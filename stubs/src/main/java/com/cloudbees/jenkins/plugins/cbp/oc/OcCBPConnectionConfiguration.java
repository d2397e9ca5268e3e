/*
 * Stand-in for the operations center platform integration plug-in's connection settings (another
 * program, not served here): configured when the stored platform url is not blank.
 */
package com.cloudbees.jenkins.plugins.cbp.oc;

import jenkins.model.GlobalConfiguration;

import org.jenkinsci.plugins.variant.OptionalExtension;

@OptionalExtension(requirePlugins = "cloudbees-cbp-unify-integration-oc")
public class OcCBPConnectionConfiguration extends GlobalConfiguration {
    private String url;

    public OcCBPConnectionConfiguration() {
        load();
    }

    public boolean isConfigured() {
        return url != null && !url.isBlank();
    }
}
