/* Stand-in for the Jenkins host's item in a folder of its parent, with its transient actions. */
package hudson.model;

import hudson.ExtensionList;
import hudson.model.listeners.ItemListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import jenkins.model.TransientActionFactory;

public abstract class AbstractItem implements Item {
    private final ItemGroup parent;
    private final String name;

    protected AbstractItem(ItemGroup parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public ItemGroup getParent() {
        return parent;
    }

    public String getDisplayName() {
        return name;
    }

    public String getUrl() {
        return parent.getUrl() + "job/" + name + "/";
    }

    public File getRootDir() {
        return new File(new File(parent.getRootDir(), "jobs"), name);
    }

    /**
     * Gathers only transient-factory actions; Jenkins' Actionable also includes the item's own
     * stored actions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Action> getAllActions() {
        List<Action> actions = new ArrayList<>();
        for (TransientActionFactory factory : ExtensionList.lookup(TransientActionFactory.class)) {
            if (factory.type().isInstance(this)) {
                actions.addAll(factory.createFor(this));
            }
        }
        return actions;
    }

    /**
     * Skips the permission check and the parent's onDeleted call that Jenkins' AbstractItem.delete
     * makes.
     */
    public void delete() throws IOException {
        Path root = getRootDir().toPath();
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        for (ItemListener listener : ExtensionList.lookup(ItemListener.class)) {
            listener.onDeleted(this);
        }
    }
}
