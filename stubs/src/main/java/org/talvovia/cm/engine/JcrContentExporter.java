// Stand-in for the configuration-management library: turns repository nodes and properties into definition items.
package org.talvovia.cm.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;

import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.tree.ValueType;

public class JcrContentExporter {

    protected final ExportConfig exportConfig;

    public JcrContentExporter(final ExportConfig exportConfig) {
        this.exportConfig = exportConfig;
    }

    /**
     * jcr:primaryType and jcr:mixinTypes are exported apart, so they count as excluded here.
     */
    protected boolean shouldExcludeProperty(final Property property) throws RepositoryException {
        final String name = property.getName();
        if ("jcr:primaryType".equals(name) || "jcr:mixinTypes".equals(name)) {
            return true;
        }
        if ("jcr:uuid".equals(name) && exportConfig.isFilteredUuidPath(property.getParent().getPath())) {
            return true;
        }
        return exportConfig.isExcludedPath(property.getPath());
    }

    protected boolean shouldExcludeNode(final String jcrPath) {
        return exportConfig.isExcludedPath(jcrPath);
    }

    protected boolean isVirtual(final Node node) {
        // Always false in this stub, so no node counts as virtual; the library's exporter skips
        // the repository's virtual nodes and their subtrees.
        return false;
    }

    /**
     * A binary value becomes a new resource whose bytes are read from the repository property when its file is
     * written.
     */
    protected DefinitionPropertyImpl exportProperty(final Property property, final DefinitionNodeImpl definitionNode)
            throws RepositoryException {
        final ValueType type = ValueType.fromJcrType(property.getType());
        if (property.isMultiple()) {
            final Value[] jcrValues = property.getValues();
            final List<ValueImpl> values = new ArrayList<>(jcrValues.length);
            for (int i = 0; i < jcrValues.length; i++) {
                values.add(exportValue(property, jcrValues[i], type, property.getPath() + "[" + i + "]"));
            }
            return definitionNode.addProperty(property.getName(), type, values);
        }
        return definitionNode.addProperty(property.getName(), exportValue(property, property.getValue(), type, property.getPath()));
    }

    private static ValueImpl exportValue(final Property property, final Value value, final ValueType type,
                                         final String internalPath) throws RepositoryException {
        if (type == ValueType.BINARY) {
            final ValueImpl resource = new ValueImpl(property.getName().replace(':', '-') + ".bin", ValueType.BINARY, true, true);
            resource.setInternalResourcePath(internalPath);
            return resource;
        }
        return new ValueImpl(value.getString(), type, false, false);
    }

    protected void exportProperties(final Node sourceNode, final DefinitionNodeImpl definitionNode) throws RepositoryException {
        definitionNode.addProperty("jcr:primaryType",
                new ValueImpl(sourceNode.getPrimaryNodeType().getName(), ValueType.NAME, false, false));
        final NodeType[] mixins = sourceNode.getMixinNodeTypes();
        if (mixins.length > 0) {
            final List<ValueImpl> mixinValues = new ArrayList<>(mixins.length);
            for (NodeType mixin : mixins) {
                mixinValues.add(new ValueImpl(mixin.getName(), ValueType.NAME, false, false));
            }
            definitionNode.addProperty("jcr:mixinTypes", ValueType.NAME, mixinValues);
        }
        for (PropertyIterator properties = sourceNode.getProperties(); properties.hasNext(); ) {
            final Property property = properties.nextProperty();
            if (!shouldExcludeProperty(property)) {
                exportProperty(property, definitionNode);
            }
        }
    }

    /**
     * Adds the node and its subtree below parentNode, leaving out virtual and excluded nodes (and their subtrees).
     *
     * @return the new definition node, or null where the node was left out
     */
    protected DefinitionNodeImpl exportNode(final Node sourceNode, final DefinitionNodeImpl parentNode,
                                            final Set<String> excludedPaths) throws RepositoryException {
        final String path = sourceNode.getPath();
        if (isVirtual(sourceNode) || shouldExcludeNode(path) || excludedPaths.contains(path)) {
            return null;
        }
        final String name = sourceNode.getIndex() > 1 ? sourceNode.getName() + "[" + sourceNode.getIndex() + "]" : sourceNode.getName();
        final DefinitionNodeImpl definitionNode = parentNode.addNode(name);
        exportProperties(sourceNode, definitionNode);
        definitionNode.sortProperties();
        for (NodeIterator children = sourceNode.getNodes(); children.hasNext(); ) {
            exportNode(children.nextNode(), definitionNode, excludedPaths);
        }
        return definitionNode;
    }
}
