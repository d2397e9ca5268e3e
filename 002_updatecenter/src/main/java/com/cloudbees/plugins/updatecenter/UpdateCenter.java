package com.cloudbees.plugins.updatecenter;

import hudson.model.ItemGroup;

/**
 * An update center that serves its tools and plug-ins.
 */
public class UpdateCenter extends AbstractUpdateCenter<UpdateCenter> {

    public UpdateCenter(ItemGroup parent, String name) {
        super(parent, name);
    }
}
