package com.cloudbees.plugins.updatecenter.data;

import net.sf.json.JSONObject;

/**
 * An entry of update center data, identified by its id and written back as JSON.
 */
public abstract class AbstractBundleEntry {

    protected abstract String getId();

    public abstract JSONObject toJSON();
}
