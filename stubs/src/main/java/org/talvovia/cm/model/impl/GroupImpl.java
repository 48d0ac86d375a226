// Stand-in for the configuration-management library: a group of projects.
package org.talvovia.cm.model.impl;

import org.talvovia.cm.model.Group;

public class GroupImpl implements Group {

    private final String name;

    public GroupImpl(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
