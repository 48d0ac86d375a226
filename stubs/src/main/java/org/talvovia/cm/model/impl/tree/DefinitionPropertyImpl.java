// Stand-in for the configuration-management library: a property of a definition.
package org.talvovia.cm.model.impl.tree;

import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.tree.PropertyOperation;
import org.talvovia.cm.model.tree.ValueType;

public class DefinitionPropertyImpl extends DefinitionItemImpl {

    private final ValueType valueType;
    private final boolean multiple;
    private final List<ValueImpl> values;
    private PropertyOperation operation = PropertyOperation.REPLACE;
    private ConfigurationItemCategory category;
    private boolean addNewSystemValues;

    DefinitionPropertyImpl(final String name, final ValueType valueType, final boolean multiple,
                           final List<ValueImpl> values, final DefinitionNodeImpl parent) {
        super(name, parent);
        this.valueType = valueType;
        this.multiple = multiple;
        this.values = new ArrayList<>(values);
        this.values.forEach(value -> value.setParent(this));
    }

    public ValueType getValueType() {
        return valueType;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public ValueImpl getValue() {
        return multiple || values.isEmpty() ? null : values.get(0);
    }

    public List<ValueImpl> getValues() {
        return values;
    }

    public PropertyOperation getOperation() {
        return operation;
    }

    public void setOperation(final PropertyOperation operation) {
        this.operation = operation;
    }

    public ConfigurationItemCategory getCategory() {
        return category;
    }

    public void setCategory(final ConfigurationItemCategory category) {
        this.category = category;
    }

    public boolean isAddNewSystemValues() {
        return addNewSystemValues;
    }

    public void setAddNewSystemValues(final boolean addNewSystemValues) {
        this.addNewSystemValues = addNewSystemValues;
    }
}
