// Stand-in for the configuration-management library: a property of the merged configuration tree.
package org.talvovia.cm.model.impl.tree;

import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.tree.ValueType;

public class ConfigurationPropertyImpl {

    private final String name;
    private final ConfigurationNodeImpl parent;
    private final List<DefinitionPropertyImpl> definitions = new ArrayList<>();
    private ValueType valueType;
    private boolean multiple;
    private List<ValueImpl> values;
    private boolean addNewSystemValues;

    ConfigurationPropertyImpl(final String name, final ConfigurationNodeImpl parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * The property as the given definition sets it; values stay those of the definition.
     */
    public void define(final ValueType valueType, final boolean multiple, final List<ValueImpl> values, final boolean addNewSystemValues) {
        this.valueType = valueType;
        this.multiple = multiple;
        this.values = values;
        this.addNewSystemValues = addNewSystemValues;
    }

    public String getName() {
        return name;
    }

    public ConfigurationNodeImpl getParent() {
        return parent;
    }

    public JcrPath getJcrPath() {
        return parent.getJcrPath().resolve(name);
    }

    public String getPath() {
        return getJcrPath().toString();
    }

    public List<DefinitionPropertyImpl> getDefinitions() {
        return definitions;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public ValueImpl getValue() {
        return multiple ? null : values.get(0);
    }

    public List<ValueImpl> getValues() {
        return values;
    }

    public boolean isAddNewSystemValues() {
        return addNewSystemValues;
    }
}
