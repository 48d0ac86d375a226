// Stand-in for the configuration-management library: reads the modules that a class loader serves into a model.
package org.talvovia.cm.model.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.talvovia.cm.model.impl.ConfigurationModelImpl;
import org.talvovia.cm.model.impl.GroupImpl;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.ProjectImpl;
import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.serializer.ModuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ClasspathConfigurationModelReader {

    private static final Logger log = LoggerFactory.getLogger(ClasspathConfigurationModelReader.class);

    public ConfigurationModelImpl read(final ClassLoader classLoader) throws IOException, ParserException, URISyntaxException {
        return readModules(classLoader, new ConfigurationModelImpl()).build();
    }

    /**
     * Returns a new model of the base model's modules and the site's own modules, served by the site's class loader.
     */
    public ConfigurationModelImpl readSite(final String siteName, final JcrPath hstRoot, final ClassLoader classLoader,
                                           final ConfigurationModelImpl baseModel) throws IOException, ParserException, URISyntaxException {
        final ConfigurationModelImpl model = new ConfigurationModelImpl();
        baseModel.getModules().forEach(model::addModule);
        log.info("Reading the modules of site {} with hst root {}", siteName, hstRoot);
        return readModules(classLoader, model).build();
    }

    private ConfigurationModelImpl readModules(final ClassLoader classLoader, final ConfigurationModelImpl model)
            throws IOException, ParserException, URISyntaxException {
        for (URL url : Collections.list(classLoader.getResources("hcm-module.yaml"))) {
            final Path descriptorPath = Paths.get(url.toURI());
            final Map<String, Object> descriptor;
            try (InputStream input = Files.newInputStream(descriptorPath)) {
                descriptor = new Yaml().load(input);
            }
            final GroupImpl group = new GroupImpl(nameOf(descriptor.get("group")));
            final ModuleImpl module = new ModuleImpl(nameOf(descriptor.get("module")), new ProjectImpl(nameOf(descriptor.get("project")), group));
            new ModuleReader().readModule(module, new ModuleContext(module, descriptorPath), false);
            log.debug("Read module {} from {}", module.getFullName(), descriptorPath);
            model.addModule(module);
        }
        return model;
    }

    private static String nameOf(final Object entry) {
        return String.valueOf(entry instanceof Map ? ((Map<?, ?>) entry).get("name") : entry);
    }
}
