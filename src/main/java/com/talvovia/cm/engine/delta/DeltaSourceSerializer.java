/*
 * Renders DeltaDefinitionNodes as YAML mappings keyed "<label>:<delta path>" and leaves all other
 * definition nodes to the base serializer. Each mapping holds a repository entry with the delta
 * node's content and, in most cases, a configuration entry with the matching config node plus a
 * definitions list of its origins. An optional changes list and a closing "end-<label>" key
 * follow. Each origin is written with its module, source path and item, nested inside its full
 * chain of ancestors from the root.
 */
package com.talvovia.cm.engine.delta;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talvovia.cm.model.definition.DefinitionType;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionItemImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.serializer.SourceSerializer;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

public class DeltaSourceSerializer extends SourceSerializer {


    private final DeltaModuleContext deltaModuleContext;

    public DeltaSourceSerializer(DeltaModuleContext moduleContext, SourceImpl source, boolean explicitSequencing) {
        super(moduleContext, source, explicitSequencing);
        this.deltaModuleContext = moduleContext;
    }

    @Override
    protected NodeTuple representDefinitionNode(final DefinitionNodeImpl node)  {
        if (node instanceof DeltaDefinitionNode) {
            final DeltaDefinitionNode deltaNode = (DeltaDefinitionNode) node;
            final List<NodeTuple> children = new ArrayList<>();

            final List<NodeTuple> configChildren = new ArrayList<>();

            final DeltaType dt = deltaNode.getDeltaType();
            switch (dt) {
                // Property add and update always write the config node and origins, with no null
                // check on the config node, unlike the delete cases.
                case ADD_PROP:
                case UPD_PROP: {
                    // The base rendering is a single tuple, so it is wrapped as the only entry of
                    // a mapping under the repository key.
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_REPOSITORY_KEY, super.representDefinitionNode(deltaNode)));
                    configChildren.add(super.representDefinitionNode(deltaNode.getConfigNode()));
                    configChildren.add(representDeltaOrigins(deltaNode));
                    children.add(createStrMapTuple(DeltaConstants.DELTA_CONFIGURATION_KEY, configChildren));
                    break;
                }
                // Deletes write the configuration entry only when a config node exists; otherwise
                // just the repository side appears.
                case DEL_PROP: {
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_REPOSITORY_KEY, super.representDefinitionNode(deltaNode)));
                    if (deltaNode.getConfigNode() != null) {
                        configChildren.add(super.representDefinitionNode(deltaNode.getConfigNode()));
                        configChildren.add(representDeltaOrigins(deltaNode));
                        children.add(createStrMapTuple(DeltaConstants.DELTA_CONFIGURATION_KEY, configChildren));
                    }
                    break;
                }
                case ADD_NODE: {
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_REPOSITORY_KEY, super.representDefinitionNode(deltaNode)));
                    configChildren.add(super.representDefinitionNode(deltaNode.getConfigNode()));
                    configChildren.add(representDeltaOrigins(deltaNode));
                    children.add(createStrMapTuple(DeltaConstants.DELTA_CONFIGURATION_KEY, configChildren));
                    break;
                }
                case DEL_NODE: {
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_REPOSITORY_KEY, super.representDefinitionNode(deltaNode)));
                    if (deltaNode.getConfigNode() != null) {
                        configChildren.add(super.representDefinitionNode(deltaNode.getConfigNode()));
                        configChildren.add(representDeltaOrigins(deltaNode));
                        children.add(createStrMapTuple(DeltaConstants.DELTA_CONFIGURATION_KEY, configChildren));
                    }
                    break;
                }
                // Order deltas compare only the ordered-children meta property of the delta node
                // and of the config node. No origins are written, and the config node is read
                // without a null check.
                case ORD_NODE: {
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_REPOSITORY_KEY, representProperty(deltaNode.getProperty(DeltaConstants.META_ORDERED_CHILDREN_KEY))));
                    children.add(createStrMapSingleTuple(DeltaConstants.DELTA_CONFIGURATION_KEY, representProperty(deltaNode.getConfigNode().getProperty(DeltaConstants.META_ORDERED_CHILDREN_KEY))));
                    break;
                }
                // Every current DeltaType constant has a case above, so this is reached only by a
                // constant without one.
                default:
                    throw new IllegalStateException("Unsupported delta type: " + deltaNode.getPath());
            }
            // Change notes follow the repository and configuration entries, and the end marker is
            // always last.
            if (!deltaNode.getChanges().isEmpty()) {
                children.add(representChanges(deltaNode.getChanges()));
            }
            children.add(representDeltaEnd(dt));
            // For example, an ADD_NODE with delta path "/a/b" is keyed "add-node:/a/b".
            return createStrMapTuple(dt.getLabel() + ":" + deltaNode.getDeltaPath(), children);
        } else {
            return super.representDefinitionNode(node);
        }

    }

    protected NodeTuple representDeltaEnd(final DeltaType dt) {
        // The end marker's value is a newline string scalar written in literal block style.
        return new NodeTuple(createStrScalar(DeltaConstants.DELTA_TYPE_END_KEY_PREFIX + dt.getLabel()), new ScalarNode(Tag.STR, "\n", null, null, '|'));
    }

    protected NodeTuple representChanges(final List<String> changes) {
        // Each change string becomes one string scalar in a sequence under the "changes" key.
        return createStrSeqTuple(DeltaConstants.DELTA_CHANGES_KEY, changes.stream().map(c -> createStrScalar(c)).collect(Collectors.toList()), true);
    }

    protected NodeTuple representDeltaOrigins(final DeltaDefinitionNode deltaNode) {
        final List<Node> origins = new ArrayList<>();
        // Origins keep their list order, and an empty origin list still yields an empty
        // definitions sequence.
        for (DeltaOrigin origin : deltaNode.getOrigins()) {
            origins.add(representDeltaOrigin(origin));
        }
        return createStrSeqTuple(DeltaConstants.DELTA_DEFINITIONS_KEY, origins);
    }

    protected NodeTuple representDefinitionParentNode(final DefinitionNodeImpl node, final NodeTuple children) {
        // Recurses up the parent chain, wrapping the tuple in one mapping per ancestor. The root
        // is keyed by its full path, and every other ancestor by "/" plus its name with the index
        // suppressed. For example, an item under /a/b with root /a becomes {/a: {/b: item}}.
        final NodeTuple definition = createStrMapSingleTuple(node.isRoot() ? node.getPath() : "/" + node.getJcrName().suppressIndex().toString(), children);
        return node.isRoot() ? definition : representDefinitionParentNode(node.getParent(), definition);
    }

    protected NodeTuple representDefinitionNodeFromRoot(final DefinitionNodeImpl node) {
        final NodeTuple definition = super.representDefinitionNode(node);
        // A root node is returned as rendered; otherwise its rendering is nested under all its
        // ancestors.
        return node.isRoot() ? definition : representDefinitionParentNode(node.getParent(), definition);
    }

    protected NodeTuple representDefinitionPropertyFromRoot(final DefinitionPropertyImpl property) {
        // Properties are wrapped starting from their parent node, with no check for a missing
        // parent.
        return representDefinitionParentNode(property.getParent(), representProperty(property));
    }

    protected Node representDeltaOrigin(final DeltaOrigin origin) {
        final List<NodeTuple> children = new ArrayList<>();
        final DefinitionItemImpl definitionItem = origin.getDefinitionItem();
        final SourceImpl originSource = origin.getDefinitionItem().getDefinition().getSource();
        // The origin's source supplies both the module full name and the source path written here.
        children.add(createStrStrTuple(DeltaConstants.DELTA_MODULE_KEY, originSource.getModule().getFullName()));
        children.add(createStrStrTuple(DeltaConstants.DELTA_SOURCE_KEY, originSource.getPath()));
        // Any item that is not a DefinitionNodeImpl is cast to DefinitionPropertyImpl, so origins
        // must hold one of these two types.
        if (definitionItem instanceof DefinitionNodeImpl) {
            children.add(createStrMapSingleTuple(DeltaConstants.DELTA_DEFINITION_KEY, representDefinitionNodeFromRoot((DefinitionNodeImpl)definitionItem)));
        } else {
            children.add(createStrMapSingleTuple(DeltaConstants.DELTA_DEFINITION_KEY, representDefinitionPropertyFromRoot((DefinitionPropertyImpl)definitionItem)));
        }
        if (!origin.getChanges().isEmpty()) {
            children.add(representChanges(origin.getChanges()));
        }
        // The result is a one-key mapping whose key is the string form of DefinitionType.CONFIG,
        // holding module, source, definition and optional changes.
        return createMapSingleTuple(createStrMapTuple(DefinitionType.CONFIG.toString(), children));
    }

    protected NodeTuple createStrMapSingleTuple(final String key, final NodeTuple value) {
        final List<NodeTuple> values = new ArrayList<>(1);
        values.add(value);
        return createStrMapTuple(key, values);
    }

    protected MappingNode createMapSingleTuple(final NodeTuple value) {
        final List<NodeTuple> values = new ArrayList<>(1);
        values.add(value);
        // The false argument is SnakeYAML's flow-style flag, so this mapping is emitted in block
        // style.
        return new MappingNode(Tag.MAP, values, false);
    }
}
