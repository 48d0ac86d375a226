// Stand-in for the configuration-management library: the configuration tree merged from modules in order.
package org.talvovia.cm.model.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.impl.source.ConfigSourceImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationNodeImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationPropertyImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.parser.ParserException;
import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.path.JcrPathSegment;
import org.talvovia.cm.model.path.JcrPaths;
import org.talvovia.cm.model.tree.PropertyOperation;
import org.talvovia.cm.model.tree.ValueType;

public class ConfigurationModelImpl {

    private final List<ModuleImpl> modules = new ArrayList<>();
    private final Map<JcrPath, ConfigurationNodeImpl> deletedNodes = new HashMap<>();
    private final Map<JcrPath, ConfigurationPropertyImpl> deletedProperties = new HashMap<>();
    private ConfigurationNodeImpl root;

    public List<ModuleImpl> getModules() {
        return modules;
    }

    public ConfigurationModelImpl addModule(final ModuleImpl module) {
        modules.add(module);
        return this;
    }

    /**
     * Merges the config definitions of all modules, in module order, sources in path order and
     * definitions in file order.
     */
    public ConfigurationModelImpl build() throws ParserException {
        root = new ConfigurationNodeImpl(JcrPaths.ROOT);
        root.addProperty("jcr:primaryType").define(ValueType.NAME, false, List.of(new ValueImpl("rep:root", ValueType.NAME, false, false)), false);
        deletedNodes.clear();
        deletedProperties.clear();
        // Modules merge in the order they were added; the library first sorts groups, projects and
        // modules by their declared dependencies.
        for (ModuleImpl module : modules) {
            final List<ConfigSourceImpl> sources = new ArrayList<>(module.getConfigSources());
            sources.sort(Comparator.comparing(ConfigSourceImpl::getPath));
            for (ConfigSourceImpl source : sources) {
                for (Definition definition : source.getDefinitions()) {
                    mergeDefinitionRoot(((ConfigDefinition) definition).getNode(), module, source);
                }
            }
        }
        return this;
    }

    private void mergeDefinitionRoot(final DefinitionNodeImpl definitionNode, final ModuleImpl module,
                                     final ConfigSourceImpl source) throws ParserException {
        final JcrPath path = JcrPaths.getPath(definitionNode.getPath());
        if (path.isRoot()) {
            mergeNode(root, definitionNode);
            return;
        }
        final ConfigurationNodeImpl parent = getNode(path.getParent());
        if (parent == null) {
            throw new ParserException("Definition root '" + path + "' in source '" + source.getPath() + "' of module '"
                    + module.getFullName() + "': its parent is not defined");
        }
        mergeChild(parent, definitionNode);
    }

    private ConfigurationNodeImpl getNode(final JcrPath path) {
        ConfigurationNodeImpl node = root;
        for (JcrPathSegment segment : path.getSegments()) {
            node = node == null ? null : node.getNode(segment);
        }
        return node;
    }

    private void mergeChild(final ConfigurationNodeImpl parent, final DefinitionNodeImpl definitionNode) {
        if (definitionNode.isDelete()) {
            final ConfigurationNodeImpl removed = parent.removeNode(definitionNode.getJcrName());
            if (removed != null) {
                removed.getDefinitions().add(definitionNode);
                deletedNodes.put(removed.getJcrPath(), removed);
            }
            return;
        }
        // No order-before is applied in this stub; the library can place a node before a named
        // sibling when its definition asks for that.
        mergeNode(parent.addNode(definitionNode.getJcrName()), definitionNode);
    }

    private void mergeNode(final ConfigurationNodeImpl node, final DefinitionNodeImpl definitionNode) {
        node.getDefinitions().add(definitionNode);
        if (definitionNode.getCategory() != null) {
            node.setCategory(definitionNode.getCategory());
        }
        if (definitionNode.getIgnoreReorderedChildren() != null) {
            node.setIgnoreReorderedChildren(definitionNode.getIgnoreReorderedChildren());
        }
        for (DefinitionPropertyImpl definitionProperty : definitionNode.getProperties()) {
            final String name = definitionProperty.getName();
            if (definitionProperty.getOperation() == PropertyOperation.DELETE) {
                final ConfigurationPropertyImpl removed = node.removeProperty(name);
                if (removed != null) {
                    removed.getDefinitions().add(definitionProperty);
                    deletedProperties.put(removed.getJcrPath(), removed);
                }
                continue;
            }
            final ConfigurationPropertyImpl property = node.addProperty(name);
            property.define(definitionProperty.getValueType(), definitionProperty.isMultiple(),
                    definitionProperty.getValues(), definitionProperty.isAddNewSystemValues());
            property.getDefinitions().add(definitionProperty);
            if (definitionProperty.getCategory() != null) {
                node.setChildPropertyCategory(name, definitionProperty.getCategory());
            }
        }
        for (DefinitionNodeImpl child : definitionNode.getNodes()) {
            mergeChild(node, child);
        }
    }

    public ConfigurationNodeImpl getConfigurationRootNode() {
        return root;
    }

    public ConfigurationNodeImpl resolveDeletedNode(final JcrPath path) {
        return deletedNodes.get(path);
    }

    public ConfigurationPropertyImpl resolveDeletedProperty(final JcrPath path) {
        return deletedProperties.get(path);
    }
}
