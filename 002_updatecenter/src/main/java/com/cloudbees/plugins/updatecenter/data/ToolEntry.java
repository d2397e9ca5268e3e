package com.cloudbees.plugins.updatecenter.data;

import net.jcip.annotations.Immutable;
import net.sf.json.JSONObject;

/**
 * One tool of a download-service list, kept as the JSON it was read from: installers differ in
 * their fields.
 */
@Immutable
public class ToolEntry extends AbstractBundleEntry {
    private final JSONObject json;

    public ToolEntry(JSONObject json) {
        this.json = JSONObject.fromObject(json);
    }

    @Override
    public String getId() {
        return json.optString("id", null);
    }

    @Override
    public JSONObject toJSON() {
        return JSONObject.fromObject(json);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ToolEntry && json.equals(((ToolEntry) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
