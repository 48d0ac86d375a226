// Stand-in for the configuration-management library: reads the config sources of a module.
package org.talvovia.cm.model.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.serializer.ModuleContext;

public class ModuleReader {

    public void readModule(final ModuleImpl module, final ModuleContext moduleContext, final boolean verifyOnly)
            throws IOException, ParserException {
        module.setConfigResourceInputProvider(moduleContext.getConfigInputProvider());
        processConfigSources(verifyOnly, module, moduleContext);
    }

    protected SourceParser getConfigSourceParser(final ModuleContext moduleContext, final boolean verifyOnly) {
        return new SourceParser(moduleContext.getConfigInputProvider());
    }

    /**
     * Parses every *.yaml file below the context's config root, in path order.
     */
    protected void processConfigSources(final boolean verifyOnly, final ModuleImpl module, final ModuleContext moduleContext)
            throws IOException, ParserException {
        final Path configRoot = moduleContext.getConfigRoot();
        if (!Files.isDirectory(configRoot)) {
            return;
        }
        final List<Path> sources;
        try (Stream<Path> files = Files.walk(configRoot)) {
            sources = files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".yaml")).sorted().collect(Collectors.toList());
        }
        final SourceParser parser = getConfigSourceParser(moduleContext, verifyOnly);
        for (Path source : sources) {
            try (InputStream input = Files.newInputStream(source)) {
                parser.parse(input, configRoot.relativize(source).toString().replace('\\', '/'), source.toString(), module);
            }
        }
    }
}
