// Stand-in for the configuration-management library: a group of projects.
package org.talvovia.cm.model;

public interface Group {
    String getName();
}
