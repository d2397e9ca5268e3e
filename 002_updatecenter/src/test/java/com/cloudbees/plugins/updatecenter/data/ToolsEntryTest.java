/*
 * Pins down how ToolsEntry reads a response of the form downloadService.post(quoted class name,
 * JSON with a list), keys its tools by id, writes them back and compares entries. ids() copies the
 * tool map's keys in iteration order, so their order can be asserted.
 */
package com.cloudbees.plugins.updatecenter.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

class ToolsEntryTest {
    private static final String LIST = "{\"list\":[{\"id\":\"3.9\",\"url\":\"u\"},{\"id\":\"3.8\",\"name\":\"Maven 3.8\"}]}";

    private static List<String> ids(ToolsEntry entry) {
        return List.copyOf(entry.getTools().keySet());
    }

    @Test void readsResponse() {
        // Spaces around the quoted name are allowed, and the tools keep the order of the list.
        var entry = new ToolsEntry("downloadService.post( 'hudson.tasks.Maven.MavenInstaller' ," + LIST + ")");
        assertEquals("hudson.tasks.Maven.MavenInstaller", entry.getClassName());
        assertEquals(List.of("3.9", "3.8"), ids(entry));
        assertEquals("Maven 3.8", entry.getToolById("3.8").toJSON().getString("name"));
        assertEquals("A", new ToolsEntry("downloadService.post(\"A\"," + LIST + ")").getClassName());
    }

    @Test void readsQuotedNames() {
        // The text is 'a\'b': an escaped quote does not end the name, and the name keeps its
        // backslash.
        var escaped = new ToolsEntry("downloadService.post('a\\'b'," + LIST + ")");
        assertEquals("a\\'b", escaped.getClassName());
        assertEquals(2, escaped.getTools().size());
        var empty = new ToolsEntry("downloadService.post(''," + LIST + ")");
        assertEquals("", empty.getClassName());
        assertEquals(2, empty.getTools().size());
        // The text 'a\\' ends at the quote because the two backslashes escape each other, which
        // gives the name a\\.
        assertEquals("a\\\\", new ToolsEntry("downloadService.post('a\\\\'," + LIST + ")").getClassName());
    }

    @Test void keepsOnlyUsableTools() {
        // Of these seven elements, the number, the null, the blank id and the entry without an id
        // are dropped. The second "a" replaces the first one's value but keeps its place, giving
        // [a, b] with v = 2.
        var entry = new ToolsEntry("downloadService.post('A',{\"list\":[{\"id\":\"a\",\"v\":1},5,null,"
                + "{\"id\":\" \"},{\"name\":\"x\"},{\"id\":\"b\"},{\"id\":\"a\",\"v\":2}]})");
        assertEquals(List.of("a", "b"), ids(entry));
        assertEquals(2, entry.getToolById("a").toJSON().getInt("v"));
        assertTrue(new ToolsEntry("downloadService.post('A',{})").getTools().isEmpty());
        assertNull(new ToolsEntry((String) null).getClassName());
        // Text without the downloadService.post wrapper yields neither a class name nor tools.
        var bare = new ToolsEntry(LIST);
        assertNull(bare.getClassName());
        assertTrue(bare.getTools().isEmpty());
    }

    @Test void writesBackAndCompares() {
        var read = new ToolsEntry("downloadService.post('A'," + LIST + ")");
        assertEquals(JSONObject.fromObject(LIST), read.toJSON());
        var tools = JSONObject.fromObject(LIST).getJSONArray("list");
        // Entries with the same class name and the same tools built in the other order are equal
        // and hash alike; one tool fewer, or another name, breaks equality.
        var reordered = new ToolsEntry("A", new ToolEntry(tools.getJSONObject(1)), new ToolEntry(tools.getJSONObject(0)));
        assertEquals(read, reordered);
        assertEquals(read.hashCode(), reordered.hashCode());
        assertNotEquals(read, new ToolsEntry("A", new ToolEntry(tools.getJSONObject(1))));
        assertNotEquals(read, new ToolsEntry("B", reordered.getTools()));
    }
}
