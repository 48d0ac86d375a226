// Stand-in for the configuration-management library: a set of paths that cover what lies below them.
package org.talvovia.cm.engine.autoexport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathsMap {

    private final List<String> paths = new ArrayList<>();

    public PathsMap(final String[] paths) {
        this.paths.addAll(Arrays.asList(paths));
    }

    public void add(final String path) {
        paths.add(path);
    }

    /**
     * A path matches an entry that is the path itself or one of its ancestors; an entry ending with ':'
     * (e.g. /a/jcr:) also covers the names below its parent that start with that prefix.
     */
    public boolean matches(final String path) {
        for (String entry : paths) {
            if (path.equals(entry) || path.startsWith(entry.endsWith("/") ? entry : entry + "/")
                    || (entry.endsWith(":") && path.startsWith(entry))) {
                return true;
            }
        }
        return false;
    }
}
