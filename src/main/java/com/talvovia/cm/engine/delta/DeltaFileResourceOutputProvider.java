/*
 * Maps a resource referenced from a source to an output path relative to the base path. Resources
 * of the delta's own module keep their module-relative path, while those of any other module are
 * placed below configuration/ plus that module's full name.
 */
package com.talvovia.cm.engine.delta;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.serializer.FileResourceOutputProvider;
import org.talvovia.cm.model.source.Source;

public class DeltaFileResourceOutputProvider extends FileResourceOutputProvider {

    private final ModuleImpl module;

    public DeltaFileResourceOutputProvider(final Path basePath, final ModuleImpl module) {
        super(basePath, "");
        this.module = module;
    }

    @Override
    public String getResourceModulePath(final Source source, final String resourcePath) {
        String modulePath = "";
        if (source.getModule() != module) {
            modulePath = DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX + source.getModule().getFullName();
        }

        final String resourceModulePath;
        // Absolute resource paths ignore the source folder, while relative ones are resolved
        // against it. For example, folder "a" with "x.txt" gives "/a/x.txt", and an empty folder
        // gives "/x.txt".
        if (resourcePath.startsWith("/")) {
            resourceModulePath = modulePath + resourcePath;
        } else {
            resourceModulePath = modulePath + StringUtils.prependIfMissing(source.getFolderPath() + "/" + resourcePath, "/");
        }
        // Removing the leading slash makes the result relative, e.g. "a/x.txt" for this module or
        // "configuration/m/a/x.txt" for a module named m.
        return StringUtils.stripStart(resourceModulePath, "/");
    }
}
