/*
 * Builds the expected configuration model, builds export settings, runs a delta export of the live
 * repository against that model, and then summarizes what it found. Bootstrap loading reads the
 * classpath first. In HCM sites mode it then layers each site webapp on top, and while doing so it
 * records each site's HST root in hstPathPrefixMap. verify reads that map afterwards to route HST
 * nodes into their own source file, so loadBootstrapModel has to run first, as it does inside
 * verify. Ignored paths, UUID filter patterns and path-to-source mappings each start from defaults
 * and can be extended by an optional YAML config file. After the exporter fills the module and
 * DeltaModuleWriter writes it, definitions are counted per DeltaType for the report.
 */
package com.talvovia.cm.engine.verifier;

import com.talvovia.cm.engine.delta.DeltaDefinitionNode;
import com.talvovia.cm.engine.delta.DeltaModuleContext;
import com.talvovia.cm.engine.delta.DeltaModuleWriter;
import com.talvovia.cm.engine.delta.DeltaType;
import com.talvovia.cm.engine.delta.JcrConfigDeltaExporter;
import com.talvovia.cm.engine.delta.PathPrefixSourceMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.engine.ConfigurationServiceImpl;
import org.talvovia.cm.engine.ExportConfig;
import org.talvovia.cm.engine.JcrResourceInputProvider;
import org.talvovia.cm.engine.PlainYamlObject;
import org.talvovia.cm.engine.autoexport.PathsMap;
import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.definition.DefinitionType;
import org.talvovia.cm.model.impl.ConfigurationModelImpl;
import org.talvovia.cm.model.impl.GroupImpl;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.ProjectImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.parser.ClasspathConfigurationModelReader;
import org.talvovia.cm.model.parser.ParserException;
import org.talvovia.cm.model.path.JcrPath;
import org.talvovia.cm.model.path.JcrPaths;
import org.talvovia.cm.model.util.PatternSet;
import org.talvovia.cms7.services.ServiceHolder;
import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * A ConfigurationVerifier loads the bootstrap configuration model from the classpath (and, in HCM sites mode,
 * from the site webapps), compares it with the configuration in the repository, writes the detected differences
 * as a delta module to the path given by the "repo.verify.configuration.exportpath" system property and reports
 * the number of changes per delta type.
 */
public class ConfigurationVerifier {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationVerifier.class);

    /**
     * These paths seed the PathsMap of ignored paths, and ignorepaths from the config file are
     * only added to them, so none of these can be switched off by configuration.
     */
    private static final String[] builtinIgnoredPaths = {
            "/jcr:system",
            "/hippo:log",
            "/content/attic",
            "/hippo:configuration/hippo:update/hippo:queue",
            "/hippo:configuration/hippo:update/hippo:history",
            "/hippo:configuration/hippo:update/jcr:",
            "/hippo:configuration/hippo:temporary",

            // whole hcm is ignored from exports
            "/hcm:hcm"
    };

    /**
     * This is evaluated once when the class is initialized, so the mode stays fixed for the
     * lifetime of the class.
     */
    private static final boolean USE_HCM_SITES_MODE = ConfigurationServiceImpl.checkHcmSitesMode();

    /**
     * Each site puts under the same "hst" key, so with several sites only the HST root of the last
     * site visited remains. verify later passes the key as the source-name postfix and the value
     * as the path prefix.
     */
    private HashMap<String, String> hstPathPrefixMap = new HashMap<>();

    /**
     * The classpath model is read first, and each SITE webapp is then merged into it in registry
     * iteration order. Checked reader exceptions are rethrown as RepositoryException.
     */
    private ConfigurationModelImpl loadBootstrapModel() throws RepositoryException {

        try {
            final ClasspathConfigurationModelReader modelReader = new ClasspathConfigurationModelReader();
            ConfigurationModelImpl model = modelReader.read(Thread.currentThread().getContextClassLoader());

            if (USE_HCM_SITES_MODE) {
                Iterator<ServiceHolder<HippoWebappContext>> it = HippoWebappContextRegistry.get().getEntries().iterator();
                while (it.hasNext()) {
                    ServiceHolder<HippoWebappContext> serviceHolder = it.next();
                    // Webapps of any other type contribute nothing to the model.
                    if (serviceHolder.getServiceObject().getType() == HippoWebappContext.Type.SITE) {
                        final ServletContext servletContext = serviceHolder.getServiceObject().getServletContext();

                        final Map<String, String> hcmSiteConfig;

                        // A site without this descriptor throws FileNotFoundException, which is an
                        // IOException, so the outer catch turns it into a RepositoryException.
                        try (InputStream hcmSiteIs = servletContext.getResourceAsStream("/META-INF/hcm-site.yaml")) {
                            if (hcmSiteIs == null) {
                                throw new FileNotFoundException("META-INF/hcm-site.yaml");
                            }
                            Yaml yamlReader = new Yaml();
                            // The result is unchecked; "name" and "hstRoot" are assumed to be
                            // strings, otherwise a ClassCastException is thrown, which the
                            // RuntimeException branch passes through.
                            hcmSiteConfig = yamlReader.load(hcmSiteIs);
                        }

                        // Runtime exceptions are rethrown unchanged, so the generic branch below
                        // wraps only checked exceptions, such as those from readSite.
                        try {
                            final String siteName = hcmSiteConfig.get("name");
                            final JcrPath hstRoot = JcrPaths.getPath(hcmSiteConfig.get("hstRoot"));
                            hstPathPrefixMap.put("hst", hstRoot.toString());

                            // readSite receives the model built so far and returns the combined
                            // one, so reassigning the variable chains the sites one after another.
                            model = modelReader.readSite(siteName, hstRoot, servletContext.getClassLoader(), model);

                            log.info("ConfigurationVerifier: the configuration of the site {} is loaded.", siteName);
                        } catch (RuntimeException re) {
                            throw re;
                        } catch (Exception e) {
                            throw new RepositoryException(e);
                        }
                    }
                }
            }

            return model;
        } catch (IOException | ParserException | URISyntaxException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Any IOException from the config file, the export or the write is wrapped in a
     * RepositoryException, so callers only need to handle that one type.
     */
    public void verify(final Session session) throws RepositoryException {

        try {
            final ConfigurationModelImpl model = loadBootstrapModel();

            PlainYamlObject verifierConfigProperties = null;
            // If this property is unset or empty, only the built-in defaults apply. If it is set
            // but names a missing file or a directory, verification fails instead of silently
            // falling back to the defaults.
            String verifierConfigPropertiesPath = System.getProperty("repo.verify.configuration.configfile");

            if (!StringUtils.isEmpty(verifierConfigPropertiesPath)) {

                File verifierConfigPropertiesFile = new File(verifierConfigPropertiesPath);
                if (verifierConfigPropertiesFile.exists() && verifierConfigPropertiesFile.isFile()) {
                    try (FileInputStream io = new FileInputStream(verifierConfigPropertiesFile)) {
                        verifierConfigProperties = new PlainYamlObject(io);
                    }
                } else {
                    throw new IOException("ConfigurationVerifier config file not found: "
                            + verifierConfigPropertiesFile.getCanonicalPath());
                }
            }

            final JcrResourceInputProvider jcrResourceInputProvider = new JcrResourceInputProvider(session);

            final ExportConfig exportConfig = new ExportConfig();

            final PathsMap ignoredPaths = new PathsMap(builtinIgnoredPaths);

            if (verifierConfigProperties != null) {
                // Entries are cast to String, so a non-string entry fails with ClassCastException,
                // while null and empty entries are skipped.
                Optional<List> additionalIgnorePaths = verifierConfigProperties.asList("config/export/ignorepaths");
                if (additionalIgnorePaths.isPresent()) {

                    for (Object ignorePath : additionalIgnorePaths.get()) {
                        if (ignorePath == null || StringUtils.isEmpty((String) ignorePath)) {
                            continue;
                        }

                        log.info("ConfigurationVerifier: additional export ignorepath: {}", ignorePath);
                        ignoredPaths.add((String) ignorePath);
                    }
                }
            }

            exportConfig.addIgnoredPaths(ignoredPaths);

            // These default patterns go into a PatternSet for setFilterUuidPaths, and patterns
            // from the config file are appended to them rather than replacing them.
            final List<String> uuidPaths = new ArrayList<>();
            uuidPaths.add("/hst:*/**");
            uuidPaths.add("/hippo:namespaces/**");
            uuidPaths.add("/hippo:configuration/hippo:queries/**");


            if (verifierConfigProperties != null) {
                final Optional<List> additionalFilterUuidPaths = verifierConfigProperties.asList("config/export/filteruuidpaths");
                if (additionalFilterUuidPaths.isPresent()) {

                    for (Object filterUuidPath : additionalFilterUuidPaths.get()) {

                        if (filterUuidPath == null || StringUtils.isEmpty((String) filterUuidPath)) {
                            continue;
                        }

                        log.info("ConfigurationVerifier: additional export filteruuidpath: {}", filterUuidPath);
                        uuidPaths.add((String) filterUuidPath);
                    }
                }
            }

            final PatternSet filterUuidPaths = new PatternSet(uuidPaths);
            exportConfig.setFilterUuidPaths(filterUuidPaths);

            // The mappings are applied in three steps: defaults, then the HST root, then the
            // config file. PathPrefixSourceMap keys its entries by the absolute prefix, so a later
            // mapping for the same prefix replaces the earlier file name.
            final PathPrefixSourceMap pathPrefixSourceMap = DeltaModuleContext.createDefaultPathPrefixSourceMap();

            for (Map.Entry<String, String> entry : hstPathPrefixMap.entrySet()) {
                pathPrefixSourceMap.put(entry.getKey(), entry.getValue());
            }

            if (verifierConfigProperties != null) {
                final Optional<Map> additionalPathPrefixSourceMappings = verifierConfigProperties.asMap("config/export/path-prefix-source-mapping");
                if (additionalPathPrefixSourceMappings.isPresent()) {
                    Map mappings = additionalPathPrefixSourceMappings.get();

                    for (Object prefix : mappings.keySet()) {
                        // The arguments are swapped on purpose, because in the config the YAML key
                        // is the path prefix and the value is the name postfix. For example, an
                        // entry "/hippo:namespaces: ns" routes nodes below /hippo:namespaces to
                        // the file named by the source prefix followed by "-ns.yaml".
                        pathPrefixSourceMap.put((String)mappings.get(prefix), (String) prefix);
                    }
                }
            }

            final ProjectImpl project = new ProjectImpl("configuration-delta-project",
                    new GroupImpl("configuration-delta-group"));
            final ModuleImpl module = new ModuleImpl("configuration-delta-module", project);

            // Both providers read from the same session, so resources referenced by the delta come
            // from the repository and not from the classpath.
            module.setConfigResourceInputProvider(jcrResourceInputProvider);
            module.setContentResourceInputProvider(jcrResourceInputProvider);

            // The property must be set, because Paths.get throws NullPointerException when given a
            // null path.
            final String path = System.getProperty("repo.verify.configuration.exportpath");
            final Path exportPath = Paths.get(path);
            // Any earlier output at this location is removed recursively so that the written
            // module holds only this run's delta, and deletion failures are ignored.
            FileUtils.deleteQuietly(exportPath.toFile());

            final DeltaModuleContext moduleContext = new DeltaModuleContext(module, exportPath, pathPrefixSourceMap);

            // finally, create the exporter
            final JcrConfigDeltaExporter jcrConfigDeltaExporter =
                    new JcrConfigDeltaExporter(model, exportConfig, moduleContext);
            // The export has to run first, because it fills the module's sources that writeModule
            // then serializes under exportPath.
            jcrConfigDeltaExporter.exportConfigDelta(session);
            new DeltaModuleWriter().writeModule(module, moduleContext);

            // count how many DeltaTypes we've got
            final int[] dtChangeCounts = new int[DeltaType.values().length];
            for (final SourceImpl source : module.getSources()) {
                for (Definition definition : source.getDefinitions()) {
                    if (definition.getType() == DefinitionType.CONFIG) {
                        final ConfigDefinition configDefinition = (ConfigDefinition) definition;
                        // Only config definitions whose root node is a DeltaDefinitionNode are
                        // counted, once per definition. Content definitions and other nodes are
                        // not counted.
                        if (configDefinition.getNode() instanceof DeltaDefinitionNode) {
                            dtChangeCounts[((DeltaDefinitionNode) configDefinition.getNode()).getDeltaType().ordinal()]++;
                        }
                    }
                }
            }

            // print results
            final StringBuilder resultsBuilder = new StringBuilder();
            // For example, counts of 2, 0 and 1 give "detected 3 changes, written to <path>:"
            // followed by one line per type, zeros included. A total of zero gives "detected no
            // changes." and no per-type lines.
            final int dtChanges = Arrays.stream(dtChangeCounts).sum();
            resultsBuilder.append("\nThe Configuration Verifier detected ")
                    .append(dtChanges == 0 ? "no" : Integer.toString(dtChanges)).append(" changes");
            if (dtChanges > 0) {
                resultsBuilder.append(", written to ").append(path).append(":\n");
                for (DeltaType dt : DeltaType.values()) {
                    resultsBuilder.append("    ").append(dt.getLabel()).append(": ").append(Integer.toString(dtChangeCounts[dt.ordinal()])).append("\n");
                }
            } else {
                resultsBuilder.append(".");
            }
            resultsBuilder.append("\n");
            log.info(resultsBuilder.toString());
            // The summary goes to standard output as well as the log, so it is visible even when
            // INFO logging is turned off.
            System.out.println(resultsBuilder.toString());

        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
