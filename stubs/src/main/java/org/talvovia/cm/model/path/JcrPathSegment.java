// Stand-in for the configuration-management library: one name of a JCR path, with its same-name-sibling index.
package org.talvovia.cm.model.path;

import java.util.Objects;

public final class JcrPathSegment implements Comparable<JcrPathSegment> {

    private final String name;
    private final int index;

    JcrPathSegment(final String name, final int index) {
        this.name = name;
        this.index = index;
    }

    static JcrPathSegment parse(final String segment) {
        final int bracket = segment.indexOf('[');
        if (bracket > 0 && segment.endsWith("]")) {
            return new JcrPathSegment(segment.substring(0, bracket), Integer.parseInt(segment.substring(bracket + 1, segment.length() - 1)));
        }
        return new JcrPathSegment(segment, 0);
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    private int effectiveIndex() {
        return Math.max(index, 1);
    }

    public JcrPathSegment suppressIndex() {
        return index == 0 ? this : new JcrPathSegment(name, 0);
    }

    @Override
    public int compareTo(final JcrPathSegment other) {
        final int result = name.compareTo(other.name);
        return result != 0 ? result : Integer.compare(effectiveIndex(), other.effectiveIndex());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JcrPathSegment && compareTo((JcrPathSegment) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, effectiveIndex());
    }

    @Override
    public String toString() {
        return index > 1 ? name + "[" + index + "]" : name;
    }
}
