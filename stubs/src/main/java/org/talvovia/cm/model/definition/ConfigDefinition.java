// Stand-in for the configuration-management library: a definition of configuration nodes and properties.
package org.talvovia.cm.model.definition;

import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;

public interface ConfigDefinition extends Definition {
    DefinitionNodeImpl getNode();
}
