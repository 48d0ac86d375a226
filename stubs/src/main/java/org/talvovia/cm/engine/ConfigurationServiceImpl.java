// Stand-in for the configuration-management service: applies the class-path configuration to the repository.
package org.talvovia.cm.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.talvovia.cm.model.impl.ConfigurationModelImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationNodeImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.parser.ClasspathConfigurationModelReader;
import org.talvovia.cm.model.parser.ParserException;
import org.talvovia.cm.model.path.JcrPaths;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.tree.ValueType;
import org.talvovia.cms7.services.ServiceHolder;
import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ConfigurationServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    private static final Set<String> TYPE_PROPERTIES = Set.of("jcr:primaryType", "jcr:mixinTypes", "jcr:uuid");

    public static boolean checkHcmSitesMode() {
        return Boolean.getBoolean("use.hcm.sites");
    }

    /**
     * Applies the configuration model of the context class loader's modules to the repository, saves, and then
     * runs the start callback.
     */
    public ConfigurationServiceImpl start(final Session session, final Runnable startCallback) throws RepositoryException {
        // The whole model is written on each start; the library instead applies only the changes
        // since a stored baseline, and also handles content definitions.
        try {
            applyNode(session.getRootNode(), readModel().getConfigurationRootNode());
        } catch (IOException | ParserException | URISyntaxException e) {
            throw new RepositoryException("Failed to apply the configuration: " + e.getMessage(), e);
        }
        session.save();
        log.info("Configuration applied");
        startCallback.run();
        return this;
    }

    /**
     * The class-path model, and in sites mode each registered site web application's own modules on top of it.
     */
    private static ConfigurationModelImpl readModel() throws IOException, ParserException, URISyntaxException {
        final ClasspathConfigurationModelReader modelReader = new ClasspathConfigurationModelReader();
        ConfigurationModelImpl model = modelReader.read(Thread.currentThread().getContextClassLoader());
        if (checkHcmSitesMode()) {
            for (ServiceHolder<HippoWebappContext> holder : HippoWebappContextRegistry.get().getEntries()) {
                final ServletContext servletContext = holder.getServiceObject().getServletContext();
                try (InputStream siteConfig = servletContext.getResourceAsStream("/META-INF/hcm-site.yaml")) {
                    if (siteConfig == null) {
                        throw new FileNotFoundException("META-INF/hcm-site.yaml");
                    }
                    final Map<String, String> site = new Yaml().load(siteConfig);
                    model = modelReader.readSite(site.get("name"), JcrPaths.getPath(site.get("hstRoot")),
                            servletContext.getClassLoader(), model);
                }
            }
        }
        return model;
    }

    private void applyNode(final Node jcrNode, final ConfigurationNodeImpl configNode) throws RepositoryException, IOException {
        // Mixins are only added here; the library also removes mixins no longer configured.
        final ConfigurationPropertyImpl mixins = configNode.getProperty("jcr:mixinTypes");
        if (mixins != null) {
            for (ValueImpl mixin : mixins.getValues()) {
                if (!jcrNode.isNodeType(mixin.getString())) {
                    jcrNode.addMixin(mixin.getString());
                }
            }
        }
        for (ConfigurationPropertyImpl property : configNode.getProperties()) {
            final String name = property.getName();
            final boolean configured = configNode.getChildPropertyCategory(name) == ConfigurationItemCategory.CONFIG;
            // jcr:primaryType is never set on an existing node here, so it keeps its old type; the
            // library can change a node's primary type.
            if (TYPE_PROPERTIES.contains(name) || (!configured && jcrNode.hasProperty(name))) {
                continue;
            }
            if (jcrNode.hasProperty(name) && jcrNode.getProperty(name).isMultiple() != property.isMultiple()) {
                jcrNode.getProperty(name).remove();
            }
            final ValueFactory valueFactory = jcrNode.getSession().getValueFactory();
            final int type = property.getValueType().getJcrType();
            if (property.isMultiple()) {
                final List<Value> values = new ArrayList<>();
                for (ValueImpl value : property.getValues()) {
                    values.add(createValue(valueFactory, value, property.getValueType()));
                }
                jcrNode.setProperty(name, values.toArray(new Value[0]), type);
            } else {
                jcrNode.setProperty(name, createValue(valueFactory, property.getValue(), property.getValueType()));
            }
        }
        // Children are never reordered or removed here; the library also orders them as configured
        // and removes nodes dropped from the configuration.
        for (ConfigurationNodeImpl configChild : configNode.getNodes()) {
            final String name = configChild.getJcrName().toString();
            final boolean configured = configChild.getCategory() == null || configChild.getCategory() == ConfigurationItemCategory.CONFIG;
            if (jcrNode.hasNode(name)) {
                if (configured) {
                    applyNode(jcrNode.getNode(name), configChild);
                }
            } else {
                // New nodes get a repository-generated identifier here; the library creates them
                // with the configured jcr:uuid.
                applyNode(jcrNode.addNode(configChild.getJcrName().getName(),
                        configChild.getProperty("jcr:primaryType").getValue().getString()), configChild);
            }
        }
    }

    private static Value createValue(final ValueFactory valueFactory, final ValueImpl value, final ValueType type)
            throws RepositoryException, IOException {
        if (!value.isResource()) {
            return valueFactory.createValue(value.getString(), type.getJcrType());
        }
        try (InputStream input = value.getResourceInputStream()) {
            if (type == ValueType.BINARY) {
                return valueFactory.createValue(valueFactory.createBinary(input));
            }
            return valueFactory.createValue(IOUtils.toString(input, StandardCharsets.UTF_8), type.getJcrType());
        }
    }
}
