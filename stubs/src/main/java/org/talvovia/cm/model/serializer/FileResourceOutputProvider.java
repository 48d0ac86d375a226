// Stand-in for the configuration-management library: where the files of a written module go.
package org.talvovia.cm.model.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.model.source.Source;

public class FileResourceOutputProvider {

    private final Path basePath;

    /**
     * @param basePath the module folder
     * @param sourceBasePath the folder below it that holds the sources and their resources ("" for the module folder)
     */
    public FileResourceOutputProvider(final Path basePath, final String sourceBasePath) {
        this.basePath = basePath.resolve(sourceBasePath);
    }

    /**
     * The path of a resource relative to the source base folder, never starting with "/".
     */
    public String getResourceModulePath(final Source source, final String resourcePath) {
        return StringUtils.stripStart(source.toModulePath(resourcePath), "/");
    }

    public OutputStream getSourceOutputStream(final Source source) throws IOException {
        return newOutputStream(basePath.resolve(source.getPath()));
    }

    public OutputStream getResourceOutputStream(final Source source, final String resourcePath) throws IOException {
        return newOutputStream(basePath.resolve(getResourceModulePath(source, resourcePath)));
    }

    private static OutputStream newOutputStream(final Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.newOutputStream(file);
    }
}
