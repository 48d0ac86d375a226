// Stand-in for the configuration-management library: a node of a definition.
package org.talvovia.cm.model.impl.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talvovia.cm.model.impl.definition.TreeDefinitionImpl;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.tree.ValueType;

public class DefinitionNodeImpl extends DefinitionItemImpl {

    private final Map<String, DefinitionPropertyImpl> properties = new LinkedHashMap<>();
    private final Map<String, DefinitionNodeImpl> nodes = new LinkedHashMap<>();
    private boolean delete;
    private Boolean ignoreReorderedChildren;
    private ConfigurationItemCategory category;

    public DefinitionNodeImpl(final String path, final TreeDefinitionImpl definition) {
        super(path, definition);
    }

    private DefinitionNodeImpl(final String name, final DefinitionNodeImpl parent) {
        super(name, parent);
    }

    public Collection<DefinitionPropertyImpl> getProperties() {
        return properties.values();
    }

    public DefinitionPropertyImpl getProperty(final String name) {
        return properties.get(name);
    }

    public Collection<DefinitionNodeImpl> getNodes() {
        return nodes.values();
    }

    public DefinitionNodeImpl addNode(final String name) {
        final DefinitionNodeImpl node = new DefinitionNodeImpl(name, this);
        nodes.put(name, node);
        return node;
    }

    public DefinitionPropertyImpl addProperty(final String name, final ValueType type, final List<ValueImpl> values) {
        return putProperty(new DefinitionPropertyImpl(name, type, true, values, this));
    }

    public DefinitionPropertyImpl addProperty(final String name, final ValueImpl value) {
        return putProperty(new DefinitionPropertyImpl(name, value.getType(), false, List.of(value), this));
    }

    private DefinitionPropertyImpl putProperty(final DefinitionPropertyImpl property) {
        properties.put(property.getName(), property);
        return property;
    }

    public void sortProperties() {
        final List<DefinitionPropertyImpl> sorted = new ArrayList<>(properties.values());
        sorted.sort((p1, p2) -> rank(p1.getName()) != rank(p2.getName())
                ? Integer.compare(rank(p1.getName()), rank(p2.getName())) : p1.getName().compareTo(p2.getName()));
        properties.clear();
        sorted.forEach(this::putProperty);
    }

    private static int rank(final String name) {
        return "jcr:primaryType".equals(name) ? 0 : "jcr:mixinTypes".equals(name) ? 1 : 2;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(final boolean delete) {
        this.delete = delete;
    }

    public Boolean getIgnoreReorderedChildren() {
        return ignoreReorderedChildren;
    }

    public void setIgnoreReorderedChildren(final Boolean ignoreReorderedChildren) {
        this.ignoreReorderedChildren = ignoreReorderedChildren;
    }

    public ConfigurationItemCategory getCategory() {
        return category;
    }

    public void setCategory(final ConfigurationItemCategory category) {
        this.category = category;
    }
}
