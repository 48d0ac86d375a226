// Stand-in for the configuration-management library: what a property definition does.
package org.talvovia.cm.model.tree;

public enum PropertyOperation {
    REPLACE, DELETE
}
