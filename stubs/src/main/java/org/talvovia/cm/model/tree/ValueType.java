// Stand-in for the configuration-management library: the JCR property types, in javax.jcr.PropertyType order.
package org.talvovia.cm.model.tree;

public enum ValueType {
    STRING, BINARY, LONG, DOUBLE, DATE, BOOLEAN, NAME, PATH, REFERENCE, WEAKREFERENCE, URI, DECIMAL;

    public int getJcrType() {
        return ordinal() + 1;
    }

    public static ValueType fromJcrType(final int jcrType) {
        return values()[jcrType - 1];
    }
}
