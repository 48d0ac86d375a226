// Stand-in for the configuration-management library: a node or property of a definition.
package org.talvovia.cm.model.impl.tree;

import org.talvovia.cm.model.impl.definition.TreeDefinitionImpl;
import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.path.JcrPathSegment;
import org.talvovia.cm.model.path.JcrPaths;

public abstract class DefinitionItemImpl {

    private final String path;
    private final JcrPathSegment jcrName;
    private final DefinitionNodeImpl parent;
    private final TreeDefinitionImpl definition;

    protected DefinitionItemImpl(final String path, final TreeDefinitionImpl definition) {
        final JcrPath jcrPath = JcrPaths.getPath(path);
        this.path = jcrPath.toString();
        this.jcrName = jcrPath.isRoot() ? JcrPaths.getSegment("") : jcrPath.getLastSegment();
        this.parent = null;
        this.definition = definition;
    }

    protected DefinitionItemImpl(final String name, final DefinitionNodeImpl parent) {
        this.path = ("/".equals(parent.getPath()) ? "" : parent.getPath()) + "/" + name;
        this.jcrName = JcrPaths.getSegment(name);
        this.parent = parent;
        this.definition = parent.getDefinition();
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return jcrName.toString();
    }

    public JcrPathSegment getJcrName() {
        return jcrName;
    }

    public DefinitionNodeImpl getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public TreeDefinitionImpl getDefinition() {
        return definition;
    }
}
