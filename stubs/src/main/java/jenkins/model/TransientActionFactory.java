/* Stand-in for the Jenkins host's extension point that adds actions to items. */
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

public abstract class TransientActionFactory<T> {
    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
