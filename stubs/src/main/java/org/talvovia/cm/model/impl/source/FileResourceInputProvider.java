// Stand-in for the configuration-management library: reads resources below a module's config folder.
package org.talvovia.cm.model.impl.source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.talvovia.cm.model.source.ResourceInputProvider;
import org.talvovia.cm.model.source.Source;

public class FileResourceInputProvider implements ResourceInputProvider {

    private final Path basePath;

    public FileResourceInputProvider(final Path basePath) {
        this.basePath = basePath;
    }

    @Override
    public InputStream getResourceInputStream(final Source source, final String resourcePath) throws IOException {
        return Files.newInputStream(basePath.resolve(source.toModulePath(resourcePath).substring(1)));
    }
}
