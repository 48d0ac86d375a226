// Stand-in for the configuration-management library: a definition holding a tree of nodes and properties.
package org.talvovia.cm.model.impl.definition;

import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;

public abstract class TreeDefinitionImpl implements Definition {

    private final SourceImpl source;
    private DefinitionNodeImpl node;

    protected TreeDefinitionImpl(final SourceImpl source) {
        this.source = source;
    }

    public SourceImpl getSource() {
        return source;
    }

    public DefinitionNodeImpl getNode() {
        return node;
    }

    public void setNode(final DefinitionNodeImpl node) {
        this.node = node;
    }

    public TreeDefinitionImpl withRoot(final String path) {
        node = new DefinitionNodeImpl(path, this);
        return this;
    }
}
