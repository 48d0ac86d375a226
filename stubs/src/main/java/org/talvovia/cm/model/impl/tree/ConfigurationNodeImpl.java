// Stand-in for the configuration-management library: a node of the merged configuration tree.
package org.talvovia.cm.model.impl.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.path.JcrPathSegment;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;

public class ConfigurationNodeImpl {

    private final JcrPath jcrPath;
    private final Map<String, ConfigurationPropertyImpl> properties = new LinkedHashMap<>();
    private final Map<JcrPathSegment, ConfigurationNodeImpl> nodes = new LinkedHashMap<>();
    private final Map<String, ConfigurationItemCategory> childPropertyCategories = new HashMap<>();
    private final List<DefinitionNodeImpl> definitions = new ArrayList<>();
    private Boolean ignoreReorderedChildren;
    private ConfigurationItemCategory category;

    public ConfigurationNodeImpl(final JcrPath jcrPath) {
        this.jcrPath = jcrPath;
    }

    public JcrPath getJcrPath() {
        return jcrPath;
    }

    public JcrPathSegment getJcrName() {
        return jcrPath.getLastSegment();
    }

    public String getPath() {
        return jcrPath.toString();
    }

    public Collection<ConfigurationPropertyImpl> getProperties() {
        return properties.values();
    }

    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

    public ConfigurationPropertyImpl getProperty(final String name) {
        return properties.get(name);
    }

    public ConfigurationPropertyImpl addProperty(final String name) {
        return properties.computeIfAbsent(name, n -> new ConfigurationPropertyImpl(n, this));
    }

    public ConfigurationPropertyImpl removeProperty(final String name) {
        return properties.remove(name);
    }

    public ConfigurationItemCategory getChildPropertyCategory(final String name) {
        return childPropertyCategories.getOrDefault(name, ConfigurationItemCategory.CONFIG);
    }

    public void setChildPropertyCategory(final String name, final ConfigurationItemCategory category) {
        childPropertyCategories.put(name, category);
    }

    public Collection<ConfigurationNodeImpl> getNodes() {
        return nodes.values();
    }

    public ConfigurationNodeImpl getNode(final JcrPathSegment name) {
        return nodes.get(name);
    }

    public ConfigurationNodeImpl addNode(final JcrPathSegment name) {
        return nodes.computeIfAbsent(name, n -> new ConfigurationNodeImpl(jcrPath.resolve(n)));
    }

    public ConfigurationNodeImpl removeNode(final JcrPathSegment name) {
        return nodes.remove(name);
    }

    public List<DefinitionNodeImpl> getDefinitions() {
        return definitions;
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
