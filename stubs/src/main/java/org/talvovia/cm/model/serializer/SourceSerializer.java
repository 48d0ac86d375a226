// Stand-in for the configuration-management library: writes a config source as YAML.
package org.talvovia.cm.model.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.definition.DefinitionType;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.tree.PropertyOperation;
import org.talvovia.cm.model.tree.ValueType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

public class SourceSerializer {

    private final SourceImpl source;
    private final Set<ValueImpl> resourceValues = new LinkedHashSet<>();

    /**
     * The context and explicitSequencing are taken for the subclasses' signature; this stand-in writes one form.
     */
    public SourceSerializer(final ModuleContext moduleContext, final SourceImpl source, final boolean explicitSequencing) {
        this.source = source;
    }

    public void serialize(final OutputStream out) throws IOException {
        final List<NodeTuple> roots = new ArrayList<>();
        for (Definition definition : source.getDefinitions()) {
            roots.add(representDefinitionNode(((ConfigDefinition) definition).getNode()));
        }
        final List<NodeTuple> definitions = new ArrayList<>();
        definitions.add(createStrMapTuple(DefinitionType.CONFIG.toString(), roots));
        final List<NodeTuple> top = new ArrayList<>();
        top.add(createStrMapTuple("definitions", definitions));

        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setSplitLines(false);
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        new Yaml(options).serialize(new MappingNode(Tag.MAP, top, DumperOptions.FlowStyle.BLOCK), writer);
        writer.flush();
    }

    /**
     * The resource values written by serialize, whatever definition or module they belong to.
     */
    public Set<ValueImpl> getResourceValues() {
        return resourceValues;
    }

    protected NodeTuple representDefinitionNode(final DefinitionNodeImpl node) {
        final List<NodeTuple> children = new ArrayList<>();
        if (node.isDelete()) {
            children.add(new NodeTuple(createStrScalar(".meta:delete"), createScalar(Tag.BOOL, "true")));
        }
        if (node.getCategory() != null) {
            children.add(createStrStrTuple(".meta:category", node.getCategory().name().toLowerCase(Locale.ROOT)));
        }
        if (node.getIgnoreReorderedChildren() != null) {
            children.add(new NodeTuple(createStrScalar(".meta:ignore-reordered-children"),
                    createScalar(Tag.BOOL, node.getIgnoreReorderedChildren().toString())));
        }
        for (DefinitionPropertyImpl property : node.getProperties()) {
            children.add(representProperty(property));
        }
        for (DefinitionNodeImpl child : node.getNodes()) {
            children.add(representDefinitionNode(child));
        }
        return createStrMapTuple(node.isRoot() ? node.getPath() : "/" + node.getName(), children);
    }

    protected NodeTuple representProperty(final DefinitionPropertyImpl property) {
        if (property.getOperation() == PropertyOperation.DELETE) {
            final List<NodeTuple> tuples = new ArrayList<>();
            tuples.add(createStrStrTuple("operation", "delete"));
            return createStrMapTuple(property.getName(), tuples);
        }
        final Node valueNode = representValues(property);
        if (property.getCategory() == null && !property.isAddNewSystemValues()) {
            return new NodeTuple(createStrScalar(property.getName()), valueNode);
        }
        final List<NodeTuple> tuples = new ArrayList<>();
        if (property.getCategory() != null) {
            tuples.add(createStrStrTuple(".meta:category", property.getCategory().name().toLowerCase(Locale.ROOT)));
        }
        if (property.isAddNewSystemValues()) {
            tuples.add(new NodeTuple(createStrScalar(".meta:add-new-system-values"), createScalar(Tag.BOOL, "true")));
        }
        if (valueNode instanceof MappingNode) {
            tuples.addAll(((MappingNode) valueNode).getValue());
        } else {
            tuples.add(new NodeTuple(createStrScalar("value"), valueNode));
        }
        return createStrMapTuple(property.getName(), tuples);
    }

    /**
     * The property's values as YAML reads them back: plain for the types YAML shows, else a map with type and
     * value (or resource).
     */
    private Node representValues(final DefinitionPropertyImpl property) {
        final ValueType type = property.getValueType();
        final List<ValueImpl> values = property.isMultiple() ? property.getValues() : List.of(property.getValue());
        final boolean allResources = !values.isEmpty() && values.stream().allMatch(ValueImpl::isResource);
        final boolean plain = !allResources && isPlainType(type, property.getName());
        final List<Node> items = new ArrayList<>();
        for (ValueImpl value : values) {
            if (value.isResource()) {
                resourceValues.add(value);
            }
            if (value.isResource() && !allResources) {
                final List<NodeTuple> resource = new ArrayList<>();
                resource.add(createStrStrTuple("resource", value.getString()));
                items.add(new MappingNode(Tag.MAP, resource, DumperOptions.FlowStyle.FLOW));
            } else {
                items.add(plain ? createScalar(plainTag(type), value.getString()) : createStrScalar(value.getString()));
            }
        }
        final Node valueNode = property.isMultiple() ? new SequenceNode(Tag.SEQ, items, DumperOptions.FlowStyle.FLOW) : items.get(0);
        if (plain) {
            return valueNode;
        }
        final List<NodeTuple> tuples = new ArrayList<>();
        if (!allResources || type != ValueType.STRING) {
            tuples.add(createStrStrTuple("type", type.name().toLowerCase(Locale.ROOT)));
        }
        tuples.add(new NodeTuple(createStrScalar(allResources ? "resource" : "value"), valueNode));
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static boolean isPlainType(final ValueType type, final String propertyName) {
        return type == ValueType.STRING || type == ValueType.LONG || type == ValueType.DOUBLE || type == ValueType.BOOLEAN
                || (type == ValueType.NAME && ("jcr:primaryType".equals(propertyName) || "jcr:mixinTypes".equals(propertyName)));
    }

    private static Tag plainTag(final ValueType type) {
        switch (type) {
            case LONG:
                return Tag.INT;
            case DOUBLE:
                return Tag.FLOAT;
            case BOOLEAN:
                return Tag.BOOL;
            default:
                return Tag.STR;
        }
    }

    private static ScalarNode createScalar(final Tag tag, final String value) {
        return new ScalarNode(tag, value, null, null, DumperOptions.ScalarStyle.PLAIN);
    }

    protected ScalarNode createStrScalar(final String value) {
        return createScalar(Tag.STR, value);
    }

    protected NodeTuple createStrStrTuple(final String key, final String value) {
        return new NodeTuple(createStrScalar(key), createStrScalar(value));
    }

    protected NodeTuple createStrMapTuple(final String key, final List<NodeTuple> tuples) {
        return new NodeTuple(createStrScalar(key), new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK));
    }

    protected NodeTuple createStrSeqTuple(final String key, final List<Node> items) {
        return createStrSeqTuple(key, items, false);
    }

    protected NodeTuple createStrSeqTuple(final String key, final List<Node> items, final boolean flowStyle) {
        return new NodeTuple(createStrScalar(key), new SequenceNode(Tag.SEQ, items,
                flowStyle ? DumperOptions.FlowStyle.FLOW : DumperOptions.FlowStyle.BLOCK));
    }
}
