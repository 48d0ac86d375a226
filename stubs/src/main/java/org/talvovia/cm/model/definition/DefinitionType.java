// Stand-in for the configuration-management library: the kinds of definitions in a source.
package org.talvovia.cm.model.definition;

public enum DefinitionType {
    CONFIG;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
