// Stand-in for the configuration-management library: factory of JCR paths and path segments.
package org.talvovia.cm.model.path;

import java.util.ArrayList;

public final class JcrPaths {

    public static final JcrPath ROOT = new JcrPath(new ArrayList<>());

    private JcrPaths() {
    }

    public static JcrPath getPath(final String path) {
        return ROOT.resolve(path);
    }

    public static JcrPathSegment getSegment(final String name, final int index) {
        return new JcrPathSegment(name, index);
    }

    public static JcrPathSegment getSegment(final String name) {
        return JcrPathSegment.parse(name);
    }
}
