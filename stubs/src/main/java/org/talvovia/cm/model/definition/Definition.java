// Stand-in for the configuration-management library: a definition in a source.
package org.talvovia.cm.model.definition;

public interface Definition {
    DefinitionType getType();
}
