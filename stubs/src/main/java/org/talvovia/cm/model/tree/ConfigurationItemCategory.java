// Stand-in for the configuration-management library: the category of a configured item.
package org.talvovia.cm.model.tree;

public enum ConfigurationItemCategory {
    CONFIG, CONTENT, SYSTEM
}
