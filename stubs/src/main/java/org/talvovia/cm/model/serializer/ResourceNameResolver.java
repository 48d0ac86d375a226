// Stand-in for the configuration-management library: hands out resource file names unique in a run.
package org.talvovia.cm.model.serializer;

import java.util.HashSet;
import java.util.Set;

public class ResourceNameResolver {

    private final Set<String> taken = new HashSet<>();

    public void clear() {
        taken.clear();
    }

    /**
     * Returns the path itself when it is not taken yet, else the first free one of x-1.png, x-2.png, ...
     */
    public String generateName(final String path) {
        final int slash = path.lastIndexOf('/');
        final int dot = path.lastIndexOf('.');
        final int split = dot > slash + 1 ? dot : path.length();
        String candidate = path;
        for (int i = 1; !taken.add(candidate); i++) {
            candidate = path.substring(0, split) + "-" + i + path.substring(split);
        }
        return candidate;
    }
}
