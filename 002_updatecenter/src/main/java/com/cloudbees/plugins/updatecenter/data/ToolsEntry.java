/*
 * Turns a `downloadService.post('name', {json})` text into a class name and an ordered map of tool
 * entries, and writes the entries back as a JSON object holding a "list" array. The string
 * constructor runs two independent scanners over the same input: one cuts out the quoted name and
 * the other finds the JSON that follows it. Both results then go to the (name, JSONObject)
 * constructor, which fills the map. The other constructors fill the same map from ready-made
 * entries. Equality uses both the name and the map, while the hash uses only the name.
 */
package com.cloudbees.plugins.updatecenter.data;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

@Immutable
public class ToolsEntry extends AbstractBundleEntry {
    /**
     * Keyed by each entry's own id; LinkedHashMap keeps first-insertion order, so a later entry
     * with the same id replaces the value but keeps the earlier position.
     */
    @NonNull
    private final Map<String, ToolEntry> tools = new LinkedHashMap<String, ToolEntry>();
    @CheckForNull
    private final String className;

    public ToolsEntry(@Nullable String jsonString) {
        this(extractClassName(jsonString), extractJsonBody(jsonString));
    }

    @Override
    protected String getId() {
        return className;
    }

    @CheckForNull
    private static String extractClassName(@Nullable String jsonString) {
        if (jsonString == null) {
            return null;
        }
        // Only the first occurrence of the call prefix is considered; text before it is ignored.
        int index = jsonString.indexOf("downloadService.post(");
        if (index == -1) {
            // no class provided.
            return null;
        }
        int pos = index + "downloadService.post(".length();
        try {
            // Whitespace between the open parenthesis and the quote is skipped code point by code
            // point, so surrogate pairs are stepped over whole.
            while (pos < jsonString.length()
                    && Character.isWhitespace(jsonString.codePointAt(pos))) {
                pos = jsonString.offsetByCodePoints(pos, 1);
            }
            // If only whitespace follows the prefix, pos equals the length here, codePointAt
            // throws, and the catch below yields null.
            int target = jsonString.codePointAt(pos);
            if (target != '\'' && target != '"') {
                // start of class not found
                return null;
            }
            // we have the match, let's scan out the class name
            pos = jsonString.offsetByCodePoints(pos, 1);
            // Scanning for the closing quote starts at the first character of the name.
            int end = pos;
            boolean isEscape = false;
            while (end < jsonString.length()) {
                int cp = jsonString.codePointAt(end);
                if (cp == target && !isEscape) {
                    // The name is returned as written, with any escaping backslashes left in
                    // place.
                    return jsonString.substring(pos, end);
                }
                // A backslash escapes only the next code point: for the name a\'b the quote after
                // the backslash is skipped, while in a\\' the second backslash resets isEscape and
                // the quote closes the name.
                isEscape = !isEscape && cp == '\\';
                end = jsonString.offsetByCodePoints(end, 1);
            }
            // closing quote not found
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @CheckForNull
    private static JSONObject extractJsonBody(@Nullable String jsonString) {
        if (jsonString == null) {
            return null;
        }
        int pos = jsonString.indexOf("downloadService.post(");
        if (pos == -1) {
            // json not provided.
            return null;
        }
        pos += "downloadService.post(".length();
        try {
            while (pos < jsonString.length()
                    && Character.isWhitespace(jsonString.codePointAt(pos))) {
                pos = jsonString.offsetByCodePoints(pos, 1);
            }
            {
                // find the end of the class name
                int target = jsonString.codePointAt(pos);
                if (target != '\'' && target != '"') {
                    // start of class not found
                    return null;
                }
                // Skips the quoted name with the same escape rule as extractClassName; if no
                // closing quote is found, pos ends at the input length.
                pos = jsonString.offsetByCodePoints(pos, 1);
                boolean isEscape = false;
                while (pos < jsonString.length()) {
                    int codePoint = jsonString.codePointAt(pos);
                    if (codePoint == target && !isEscape) {
                        pos = jsonString.offsetByCodePoints(pos, 1);
                        break;
                    }
                    isEscape = !isEscape && codePoint == '\\';
                    pos = jsonString.offsetByCodePoints(pos, 1);
                }
            }
            // find the start of the json body
            while (pos < jsonString.length()
                    && Character.isWhitespace(jsonString.codePointAt(pos))) {
                pos = jsonString.offsetByCodePoints(pos, 1);
            }
            // Reaching the end of the input sets pos to -1, so the whole input is handed to the
            // parser below.
            if (pos >= jsonString.length()) {
                // end of string, so no json object here
                pos = -1;
            } else {
                int codePoint = jsonString.codePointAt(pos);
                // The comma after the name is optional; for ('a.B' {"list":[]}) parsing starts
                // directly at the brace.
                if (codePoint == ',') {
                    // skipping comma
                    pos = jsonString.offsetByCodePoints(pos, 1);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            pos = -1;
        }
        // The body runs to the last ')' in the input, so parentheses inside the JSON are kept.
        // When pos is -1 the whole input goes to the parser; with no ')' after pos the body runs
        // to the end of the input.
        int end = jsonString.lastIndexOf(")");
        if (pos == -1 || end < pos) {
            end = jsonString.length();
        }
        // For downloadService.post('a.B', {"list":[]}) this parses {"list":[]}; a parse failure
        // from JSONObject.fromObject is not caught here and leaves the string constructor.
        return JSONObject.fromObject(jsonString.substring(pos == -1 ? 0 : pos, end));
    }

    public ToolsEntry(@Nullable String className, @Nullable JSONObject json) {
        this.className = className;
        // A null object or one without "list" gives an empty map, not an error.
        if (json != null && json.has("list")) {
            try {
                JSONArray list = json.getJSONArray("list");
                for (int i = 0; i < list.size(); i++) {
                    JSONObject entry = list.optJSONObject(i);
                    // Array elements that are not JSON objects, or are JSON null, are skipped.
                    if (entry == null || entry.isNullObject()) {
                        continue;
                    }
                    ToolEntry toolEntry = new ToolEntry(entry);
                    // Entries whose id is null, empty or whitespace are dropped, since they could
                    // not be looked up.
                    if (StringUtils.isBlank(toolEntry.getId())) {
                        continue;
                    }
                    tools.put(toolEntry.getId(), toolEntry);
                }
            } catch (JSONException e) {
                // ignore a malformed list
            }
        }
    }

    public ToolsEntry(String className, ToolEntry... tools) {
        this(className, Arrays.asList(tools));
    }

    public ToolsEntry(String className, Collection<ToolEntry> tools) {
        this.className = className;
        for (ToolEntry toolEntry : tools) {
            // Unlike the JSON constructor, entries are not checked for a blank id, and a repeated
            // id replaces the earlier entry.
            this.tools.put(toolEntry.getId(), toolEntry);
        }
    }

    public ToolsEntry(String className, Map<String, ToolEntry> tools) {
        this.className = className;
        // The keys of the given map are ignored; each entry is re-keyed by its own id.
        for (ToolEntry toolEntry : tools.values()) {
            this.tools.put(toolEntry.getId(), toolEntry);
        }
    }

    @Override
    @NonNull
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // With no tools, the result is an empty object without "list", which the JSON constructor
        // reads back as no tools; the class name is never written.
        if (!tools.isEmpty()) {
            JSONArray list = new JSONArray();
            for (ToolEntry e : tools.values()) {
                list.add(e.toJSON());
            }
            json.put("list", list);
        }
        return json;
    }

    @NonNull
    public Map<String, ToolEntry> getTools() {
        // A read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(tools);
    }

    @CheckForNull
    public ToolEntry getToolById(String id) {
        return tools.get(id);
    }

    @Override
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
        justification = "Due to deserialization of legacy data there is the potential for old "
                + "data to have a null value, but such old data will only be used for comparison")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToolsEntry that = (ToolsEntry) o;

        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        // tools is always assigned at construction; the null checks only matter for instances
        // restored from older serialized data, as the suppression note says.
        if (tools != null ? !tools.equals(that.tools) : that.tools != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only the class name is hashed, which stays consistent with equals because equal objects
        // always have equal class names.
        return className != null ? className.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ToolsEntry{" +
                "class='" + className + '\'' +
                ", list=" + tools.values() +
                '}';
    }

    @CheckForNull
    public String getClassName() {
        return className;
    }
}
