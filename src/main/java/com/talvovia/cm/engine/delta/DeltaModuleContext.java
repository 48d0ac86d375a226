/*
 * Module context for reading and writing config deltas. It groups created definitions into config
 * sources chosen by node path through a PathPrefixSourceMap, reusing one source per source path.
 * It also rewrites resource and binary locations so new repository values go below repository/,
 * while values of this module below configuration/ are not written out. Construction rejects
 * source paths inside those two folders, then sets the config root and installs the output
 * providers. Delta nodes from createDeltaDefinitionNode are added to their source, while plain
 * config nodes from createConfigDefinitionNode are not.
 */
package com.talvovia.cm.engine.delta;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.definition.ConfigDefinitionImpl;
import org.talvovia.cm.model.impl.source.ConfigSourceImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.serializer.FileResourceOutputProvider;
import org.talvovia.cm.model.serializer.ModuleContext;

public class DeltaModuleContext extends ModuleContext {

    private PathPrefixSourceMap pathPrefixSourceMap;
    /**
     * Caches sources by source path so repeated lookups reuse one ConfigSourceImpl instead of
     * adding another source with the same path to the module.
     */
    private HashMap<String, ConfigSourceImpl> sourceMap = new HashMap<>();

    /**
     * @param module The module the delta is built in
     * @param moduleDescriptorPath The path used as config root and output base path
     * @param pathPrefixSourceMap Maps node path prefixes to source paths
     */
    public DeltaModuleContext(final ModuleImpl module, final Path moduleDescriptorPath,
                              final PathPrefixSourceMap pathPrefixSourceMap) {
        super(module, moduleDescriptorPath);
        this.pathPrefixSourceMap = pathPrefixSourceMap;
        // Any source path below repository/ or configuration/ throws IllegalArgumentException
        // before the config root or output providers are set.
        for (String sourcePath : pathPrefixSourceMap.getSourcePaths()) {
            if (sourcePath.startsWith(DeltaConstants.DELTA_REPOSITORY_FOLDER_PREFIX) || sourcePath.startsWith(DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX)) {
                throw new IllegalArgumentException("Illegal delta source path starting with '" + DeltaConstants.DELTA_REPOSITORY_FOLDER_PREFIX +
                        "' or '" + DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX + "': '" + sourcePath);
            }
        }
        setConfigRoot(moduleDescriptorPath);
        createOutputProviders(moduleDescriptorPath);
    }

    public static PathPrefixSourceMap createDefaultPathPrefixSourceMap() {
        final PathPrefixSourceMap map = new PathPrefixSourceMap("config-delta");
        // Several node path prefixes share one source here. For example, six roots under
        // /hippo:configuration and four other domain roots all go to "security", and "queries"
        // also takes hippo:documents.
        map.put("frontend", "/hippo:configuration/hippo:frontend");
        map.put("modules", "/hippo:configuration/hippo:modules");
        map.put("queries", "/hippo:configuration/hippo:documents");
        map.put("queries", "/hippo:configuration/hippo:queries");
        map.put("security", "/hippo:configuration/hippo:security");
        map.put("security", "/hippo:configuration/hippo:domains");
        map.put("security", "/hippo:configuration/hippo:groups");
        map.put("security", "/hippo:configuration/hippo:roles");
        map.put("security", "/hippo:configuration/hippo:userroles");
        map.put("security", "/hippo:configuration/hippo:users");
        map.put("update", "/hippo:configuration/hippo:update");
        map.put("workflow", "/hippo:configuration/hippo:derivatives");
        map.put("workflow", "/hippo:configuration/hippo:workflows");
        map.put("translations", "/hippo:configuration/hippo:translations");
        map.put("namespaces", "/hippo:namespaces");
        map.put("hst", "/hst:platform");
        map.put("hst", "/hst:hst");
        map.put("targeting", "/targeting:targeting");
        map.put("projects", "/hippowpm:hippowpm");
        map.put("security", "/collections/hippocollection:domains");
        map.put("security", "/formdata/hst:domains");
        map.put("security", "/polldata/poll:domains");
        map.put("security", "/webfiles/webfiles:domains");
        return map;
    }

    public void createOutputProviders(final Path moduleDescriptorPath) {
        this.configOutputProvider = new DeltaFileResourceOutputProvider(moduleDescriptorPath, getModule());
        // Only config resources get the module-aware delta paths; content resources use the plain
        // provider at the same base path.
        this.contentOutputProvider = new FileResourceOutputProvider(moduleDescriptorPath, "");
    }

    @Override
    public void collectKnownResourcePaths() throws IOException {
        // Only clears both name resolvers, so no previously known resource paths are collected and
        // taken into account when names are generated.
        configNameResolver.clear();
        contentNameResolver.clear();
    }

    protected ConfigSourceImpl getOrCreateSource(String sourcePath) {
        // The module gets at most one source per path from this context; the first request adds it
        // and later ones return the cached instance.
        ConfigSourceImpl source = sourceMap.get(sourcePath);
        if (source == null) {
            source = module.addConfigSource(sourcePath);
            sourceMap.put(sourcePath, source);
        }
        return source;
    }

    protected ConfigDefinitionImpl createConfigDefinition(String sourcePath, String path, boolean addToSource) {
        ConfigSourceImpl source = getOrCreateSource(sourcePath);
        // When addToSource is false, the definition refers to its source but is not registered in
        // the source's definitions.
        ConfigDefinitionImpl definition = addToSource ? source.addConfigDefinition() : new ConfigDefinitionImpl(source);
        definition.withRoot(path);
        return definition;
    }

    public DeltaDefinitionNode createDeltaDefinitionNode(DeltaType dt, String nodePath, String propName) {
        // The source is chosen from nodePath alone, so a property delta lands in the same source
        // as its owning node.
        final String sourcePath = pathPrefixSourceMap.getSourcePath(nodePath);
        final StringBuilder pathBuilder = new StringBuilder(nodePath);
        // With a property name, the definition root becomes the property path. For example, "/a" +
        // "p" gives "/a/p", and "/" + "p" gives "/p" without a double slash.
        if (propName != null) {
            if (!nodePath.equals("/")) {
                pathBuilder.append("/");
            }
            pathBuilder.append(propName);
        }
        final ConfigDefinitionImpl configDefinition = createConfigDefinition(sourcePath, pathBuilder.toString(), true);
        // The definition's root node is replaced by a DeltaDefinitionNode built from that root
        // path. For property deltas its constructor strips the property name again, while its
        // delta path keeps it.
        final DeltaDefinitionNode deltaNode = new DeltaDefinitionNode(dt, configDefinition.getNode().getPath(), configDefinition);
        configDefinition.setNode(deltaNode);
        return deltaNode;
    }

    public DefinitionNodeImpl createConfigDefinitionNode(String nodePath) {
        // Unlike delta nodes, these definitions are not added to their source.
        return createDefinitionNode(pathPrefixSourceMap.getSourcePath(nodePath), nodePath);
    }

    public DefinitionNodeImpl createDefinitionNode(String sourcePath, String path) {
        final ConfigDefinitionImpl configDefinition = createConfigDefinition(sourcePath, path, false);
        final DefinitionNodeImpl defNode = new DefinitionNodeImpl(path, configDefinition);
        configDefinition.setNode(defNode);
        return defNode;
    }

    @Override
    public String generateUniqueName(final SourceImpl source, final ValueImpl value) {
        // Places generated names below repository/, e.g. a base name "/a/b.bin" becomes
        // "repository/a/b.bin".
        return DeltaConstants.DELTA_REPOSITORY_FOLDER_PREFIX + StringUtils.stripStart(super.generateUniqueName(source, value), "/");
    }

    /**
     * Resolves the resource path as usual and then places it below the repository folder.
     */
    @Override
    public void resolveNewResourceValuePath(final SourceImpl source, final ValueImpl value) {
        super.resolveNewResourceValuePath(source, value);
        // Same placement rule as generateUniqueName, applied to the string the base resolution
        // stored in the value.
        value.setResourceValue(DeltaConstants.DELTA_REPOSITORY_FOLDER_PREFIX + StringUtils.stripStart(value.getString(), "/"));
    }

    /**
     * Binary values of other modules are always written. For this module, "configuration/x.bin" is
     * skipped while "repository/x.bin" is written.
     */
    @Override
    public void serializeBinaryValue(SourceImpl source, String finalName, ValueImpl value) {
        // skip values of this module that live below configuration/
        if (source.getModule() != getModule() || !finalName.startsWith(DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX)) {
            super.serializeBinaryValue(source, finalName, value);
        }
    }

    /**
     * Resource values without a definition are never written. The value's own definition source,
     * rather than the source argument, decides the module check and is passed on.
     */
    @Override
    public void serializeResourceValue(SourceImpl source, ValueImpl resourceValue) {
        // skip values of this module that live below configuration/
        if (resourceValue.getDefinition() != null && (resourceValue.getDefinition().getSource().getModule() != getModule() || !resourceValue.getString().startsWith(DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX))) {
            super.serializeResourceValue(resourceValue.getDefinition().getSource(), resourceValue);
        }
    }
}
