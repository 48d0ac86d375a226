// Stand-in for the configuration-management library: reads a config source (YAML) into definitions.
package org.talvovia.cm.model.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.definition.ConfigDefinitionImpl;
import org.talvovia.cm.model.impl.source.ConfigSourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.source.ResourceInputProvider;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.tree.PropertyOperation;
import org.talvovia.cm.model.tree.ValueType;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

public class SourceParser {

    private final ResourceInputProvider resourceInputProvider;

    public SourceParser(final ResourceInputProvider resourceInputProvider) {
        this.resourceInputProvider = resourceInputProvider;
    }

    /**
     * Composes the YAML of a source and hands it to constructSource; any failure names the source's location.
     */
    public void parse(final InputStream inputStream, final String relativePath, final String location,
                      final ModuleImpl module) throws ParserException {
        try {
            constructSource(relativePath, new Yaml().compose(new InputStreamReader(inputStream, StandardCharsets.UTF_8)), module);
        } catch (YAMLException | ParserException e) {
            throw new ParserException("Failed to parse '" + location + "': " + e.getMessage(), e);
        }
    }

    protected void constructSource(final String path, final Node src, final ModuleImpl parent) throws ParserException {
        final ConfigSourceImpl source = parent.addConfigSource(path);
        final Map<String, Node> config = asMapping(asMapping(asMapping(src).get("definitions")).get("config"));
        for (Map.Entry<String, Node> entry : config.entrySet()) {
            final ConfigDefinitionImpl definition = new ConfigDefinitionImpl(source);
            definition.withRoot(entry.getKey());
            source.getModifiableDefinitions().add(definition);
            populateDefinitionNode(definition.getNode(), entry.getValue());
        }
    }

    protected void populateDefinitionNode(final DefinitionNodeImpl definitionNode, final Node node) throws ParserException {
        for (Map.Entry<String, Node> entry : asMapping(node).entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith("/")) {
                populateDefinitionNode(definitionNode.addNode(key.substring(1)), entry.getValue());
            } else if (".meta:delete".equals(key)) {
                definitionNode.setDelete(asBoolean(entry.getValue()));
            } else if (".meta:category".equals(key)) {
                definitionNode.setCategory(asCategory(entry.getValue()));
            } else if (".meta:ignore-reordered-children".equals(key)) {
                definitionNode.setIgnoreReorderedChildren(asBoolean(entry.getValue()));
            } else {
                constructProperty(definitionNode, key, entry.getValue());
            }
        }
    }

    private void constructProperty(final DefinitionNodeImpl definitionNode, final String name, final Node node) throws ParserException {
        if (!(node instanceof MappingNode)) {
            addProperty(definitionNode, name, null, node, false);
            return;
        }
        final Map<String, Node> map = asMapping(node);
        if (map.containsKey("operation")) {
            if (!"delete".equals(asScalar(map.get("operation")).getValue())) {
                throw new ParserException("Unsupported operation of property '" + name + "' at " + definitionNode.getPath());
            }
            definitionNode.addProperty(name, null, new ArrayList<>()).setOperation(PropertyOperation.DELETE);
            return;
        }
        final ValueType type = map.containsKey("type")
                ? ValueType.valueOf(asScalar(map.get("type")).getValue().toUpperCase(Locale.ROOT)) : null;
        final DefinitionPropertyImpl property;
        if (map.containsKey("resource")) {
            property = addProperty(definitionNode, name, type == null ? ValueType.STRING : type, map.get("resource"), true);
        } else if (map.containsKey("value")) {
            property = addProperty(definitionNode, name, type, map.get("value"), false);
        } else {
            throw new ParserException("Property '" + name + "' at " + definitionNode.getPath() + " has no value or resource");
        }
        if (map.containsKey(".meta:category")) {
            property.setCategory(asCategory(map.get(".meta:category")));
        }
        if (map.containsKey(".meta:add-new-system-values")) {
            property.setAddNewSystemValues(asBoolean(map.get(".meta:add-new-system-values")));
        }
    }

    private DefinitionPropertyImpl addProperty(final DefinitionNodeImpl definitionNode, final String name, final ValueType type,
                                               final Node node, final boolean resource) throws ParserException {
        if (node instanceof SequenceNode) {
            ValueType valueType = type;
            final List<ValueImpl> values = new ArrayList<>();
            for (Node item : ((SequenceNode) node).getValue()) {
                valueType = valueType != null ? valueType : typeOf(name, asScalar(item));
                values.add(createValue(definitionNode, asScalar(item).getValue(), valueType, resource));
            }
            return definitionNode.addProperty(name, valueType != null ? valueType : typeOf(name, null), values);
        }
        final ScalarNode scalar = asScalar(node);
        return definitionNode.addProperty(name, createValue(definitionNode, scalar.getValue(), type != null ? type : typeOf(name, scalar), resource));
    }

    private ValueImpl createValue(final DefinitionNodeImpl definitionNode, final String value, final ValueType type,
                                  final boolean resource) throws ParserException {
        if (resource) {
            try (InputStream ignored = resourceInputProvider.getResourceInputStream(definitionNode.getDefinition().getSource(), value)) {
                // the resource exists
            } catch (IOException e) {
                throw new ParserException("Resource '" + value + "' at " + definitionNode.getPath() + " cannot be read", e);
            }
        }
        return new ValueImpl(value, type, resource, false);
    }

    private static ValueType typeOf(final String name, final ScalarNode scalar) {
        if ("jcr:primaryType".equals(name) || "jcr:mixinTypes".equals(name)) {
            return ValueType.NAME;
        }
        final Tag tag = scalar == null ? Tag.STR : scalar.getTag();
        return Tag.INT.equals(tag) ? ValueType.LONG : Tag.FLOAT.equals(tag) ? ValueType.DOUBLE
                : Tag.BOOL.equals(tag) ? ValueType.BOOLEAN : ValueType.STRING;
    }

    private static boolean asBoolean(final Node node) throws ParserException {
        return Boolean.parseBoolean(asScalar(node).getValue());
    }

    private static ConfigurationItemCategory asCategory(final Node node) throws ParserException {
        return ConfigurationItemCategory.valueOf(asScalar(node).getValue().toUpperCase(Locale.ROOT));
    }

    private static ScalarNode asScalar(final Node node) throws ParserException {
        if (!(node instanceof ScalarNode)) {
            throw new ParserException("Expected a scalar" + where(node));
        }
        return (ScalarNode) node;
    }

    private static Map<String, Node> asMapping(final Node node) throws ParserException {
        if (!(node instanceof MappingNode)) {
            throw new ParserException("Expected a map" + where(node));
        }
        final Map<String, Node> map = new LinkedHashMap<>();
        for (NodeTuple tuple : ((MappingNode) node).getValue()) {
            map.put(asScalar(tuple.getKeyNode()).getValue(), tuple.getValueNode());
        }
        return map;
    }

    private static String where(final Node node) {
        return node == null ? "" : " at " + node.getStartMark();
    }
}
