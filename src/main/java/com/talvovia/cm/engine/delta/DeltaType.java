/*
 * Lists the six kinds of delta, each with its YAML label and whether it acts on a node rather than
 * a property. That flag decides the path at which a DeltaDefinitionNode is placed.
 */
package com.talvovia.cm.engine.delta;

public enum DeltaType {
    // node types: use true
    ADD_PROP(false, "add-prop"),
    UPD_PROP(false, "upd-prop"),
    DEL_PROP(false, "del-prop"),
    ADD_NODE(true, "add-node"),
    ORD_NODE(true, "ord-node"),
    DEL_NODE(true, "del-node");
    private final boolean deltaNode;
    private final String label;

    DeltaType(final boolean deltaNode, final String label) {
        this.deltaNode = deltaNode;
        this.label = label;
    }

    public boolean isDeltaNode() {
        return deltaNode;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Linear search by exact label, e.g. "ord-node" gives ORD_NODE. A null or unknown label
     * matches nothing and throws IllegalArgumentException.
     */
    public static DeltaType get(String label) {
        for (final DeltaType dt : DeltaType.values()) {
            if (dt.label.equals(label)) {
                return dt;
            }
        }
        throw new IllegalArgumentException("Unknown DeltaType");
    }

}
