/* Stand-in for the Jenkins host's item listener extension point. */
package hudson.model.listeners;

import hudson.model.Item;

public abstract class ItemListener {
    public void onDeleted(Item item) {
    }
}
