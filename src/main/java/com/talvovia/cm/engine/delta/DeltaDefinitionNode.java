/*
 * A definition node that records one repository change of a given DeltaType. It is paired with the
 * config node it is compared against, the definitions it stems from and free-text change notes.
 * DeltaModuleContext creates it and DeltaSourceSerializer renders it.
 */
package com.talvovia.cm.engine.delta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.model.impl.definition.ConfigDefinitionImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;

public class DeltaDefinitionNode extends DefinitionNodeImpl {

    private DeltaType deltaType;
    private final String deltaPath;
    private DefinitionNodeImpl configNode;
    /**
     * Starts as an empty list that cannot be added to, so origins are supplied through setOrigins.
     */
    private List<DeltaOrigin> origins = Collections.emptyList();
    /**
     * Filled by callers through getChanges; the serializer writes a changes entry only when this
     * list is non-empty.
     */
    private List<String> changes = new ArrayList<>();

    public DeltaDefinitionNode(DeltaType deltaType, String path, ConfigDefinitionImpl definition) {
        // For property deltas the node sits at the parent path: "/a/b/prop" becomes "/a/b", and
        // "/prop" becomes "/". Node deltas keep the full path.
        super(deltaType.isDeltaNode() ? path : StringUtils.prependIfMissing(StringUtils.substringBeforeLast(path, "/"), "/"), definition);
        this.deltaType = deltaType;
        // The unshortened path is kept here because the serializer builds its "label:path" key
        // from it.
        this.deltaPath = path;
    }

    public DeltaType getDeltaType() {
        return deltaType;
    }

    public DefinitionNodeImpl getConfigNode() {
        return configNode;
    }

    public void setConfigNode(DefinitionNodeImpl configNode) {
        this.configNode = configNode;
    }

    public String getDeltaPath() {
        return deltaPath;
    }

    public List<DeltaOrigin> getOrigins() {
        return origins;
    }

    public void setOrigins(List<DeltaOrigin> origins) {
        this.origins = origins;
    }

    public List<String> getChanges() {
        return changes;
    }
}
