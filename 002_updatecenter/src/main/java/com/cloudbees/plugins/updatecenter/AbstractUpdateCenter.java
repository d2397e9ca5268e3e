/*
 * Base for update center items: passes parent and name straight on to AbstractItem.
 */
package com.cloudbees.plugins.updatecenter;

import hudson.model.AbstractItem;
import hudson.model.ItemGroup;

/**
 * An update center item.
 */
public abstract class AbstractUpdateCenter<T extends AbstractUpdateCenter<T>> extends AbstractItem {

    protected AbstractUpdateCenter(ItemGroup parent, String name) {
        super(parent, name);
    }
}
