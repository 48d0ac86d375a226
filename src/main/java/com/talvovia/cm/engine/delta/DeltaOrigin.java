/*
 * Links a delta to one definition item, a node or a property, that it comes from. Callers fill its
 * change notes through getChanges, and the serializer writes them only when non-empty.
 */
package com.talvovia.cm.engine.delta;

import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.model.impl.tree.DefinitionItemImpl;

public class DeltaOrigin {

    private List<String> changes = new ArrayList<>();
    private DefinitionItemImpl definitionItem;

    public DeltaOrigin(DefinitionItemImpl definitionItem) {
        this.definitionItem = definitionItem;
    }

    public List<String> getChanges() {
        return changes;
    }

    public DefinitionItemImpl getDefinitionItem() {
        return definitionItem;
    }

    public void setDefinitionItem(final DefinitionItemImpl definitionItem) {
        this.definitionItem = definitionItem;
    }

}
