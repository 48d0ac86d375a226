// Stand-in for the configuration-management library: a project of modules.
package org.talvovia.cm.model.impl;

public class ProjectImpl {

    private final String name;
    private final GroupImpl group;

    public ProjectImpl(final String name, final GroupImpl group) {
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public GroupImpl getGroup() {
        return group;
    }
}
