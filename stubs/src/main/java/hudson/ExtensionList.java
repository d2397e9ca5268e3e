/* Stand-in for the Jenkins host's extension lookup (the host is not served here). */
package hudson;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

public final class ExtensionList {
    private ExtensionList() {
    }

    /**
     * Jenkins' own lookup also orders extensions by ordinal; this stub keeps the host's order.
     */
    public static <T> List<T> lookup(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object extension : Jenkins.get().getExtensions()) {
            if (type.isInstance(extension)) {
                found.add(type.cast(extension));
            }
        }
        return found;
    }

    public static <T> T lookupSingleton(Class<T> type) {
        List<T> found = lookup(type);
        if (found.size() != 1) {
            throw new IllegalStateException(found.size() + " instances of " + type.getName());
        }
        return found.get(0);
    }
}
