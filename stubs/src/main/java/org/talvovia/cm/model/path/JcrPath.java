// Stand-in for the configuration-management library: an absolute JCR path as a list of segments.
package org.talvovia.cm.model.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class JcrPath {

    private final List<JcrPathSegment> segments;

    JcrPath(final List<JcrPathSegment> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }

    public List<JcrPathSegment> getSegments() {
        return segments;
    }

    public boolean isRoot() {
        return segments.isEmpty();
    }

    public JcrPath getParent() {
        return new JcrPath(new ArrayList<>(segments.subList(0, segments.size() - 1)));
    }

    public JcrPathSegment getLastSegment() {
        return segments.get(segments.size() - 1);
    }

    public JcrPath resolve(final String relativePath) {
        JcrPath result = this;
        for (String name : relativePath.split("/")) {
            if (!name.isEmpty()) {
                result = result.resolve(JcrPathSegment.parse(name));
            }
        }
        return result;
    }

    public JcrPath resolve(final JcrPathSegment segment) {
        final List<JcrPathSegment> resolved = new ArrayList<>(segments);
        resolved.add(segment);
        return new JcrPath(resolved);
    }

    public JcrPath suppressIndices() {
        return new JcrPath(segments.stream().map(JcrPathSegment::suppressIndex).collect(Collectors.toList()));
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JcrPath && segments.equals(((JcrPath) o).segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        return "/" + segments.stream().map(JcrPathSegment::toString).collect(Collectors.joining("/"));
    }
}
