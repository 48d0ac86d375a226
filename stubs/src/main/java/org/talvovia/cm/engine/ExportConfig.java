// Stand-in for the configuration-management library: what an export leaves out, and the category of items.
package org.talvovia.cm.engine;

import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.engine.autoexport.PathsMap;
import org.talvovia.cm.model.impl.ConfigurationModelImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationNodeImpl;
import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.path.JcrPathSegment;
import org.talvovia.cm.model.path.JcrPaths;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.util.PatternSet;

public class ExportConfig {

    private final List<PathsMap> ignoredPaths = new ArrayList<>();
    private PatternSet filterUuidPaths;

    public void addIgnoredPaths(final PathsMap paths) {
        ignoredPaths.add(paths);
    }

    public void setFilterUuidPaths(final PatternSet filterUuidPaths) {
        this.filterUuidPaths = filterUuidPaths;
    }

    public boolean isExcludedPath(final String path) {
        return ignoredPaths.stream().anyMatch(paths -> paths.matches(path));
    }

    public boolean isFilteredUuidPath(final String nodePath) {
        return filterUuidPaths != null && filterUuidPaths.matches(nodePath);
    }

    /**
     * A category set on a node holds for the node and everything below it; CONFIG where none is set or where the
     * path leaves the configured tree.
     */
    public ConfigurationItemCategory getCategoryForItem(final String path, final boolean propertyPath,
                                                        final ConfigurationModelImpl model) {
        final JcrPath jcrPath = JcrPaths.getPath(path);
        final List<JcrPathSegment> segments = jcrPath.getSegments();
        final int nodeDepth = propertyPath ? segments.size() - 1 : segments.size();
        ConfigurationNodeImpl node = model.getConfigurationRootNode();
        for (int i = 0; i < nodeDepth; i++) {
            if (node.getCategory() != null) {
                return node.getCategory();
            }
            node = node.getNode(segments.get(i));
            if (node == null) {
                return ConfigurationItemCategory.CONFIG;
            }
        }
        if (node.getCategory() != null) {
            return node.getCategory();
        }
        return propertyPath ? node.getChildPropertyCategory(jcrPath.getLastSegment().getName()) : ConfigurationItemCategory.CONFIG;
    }
}
