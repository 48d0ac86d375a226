/*
 * Walks the live JCR tree from the root alongside the merged configuration model and records the
 * differences it finds as delta definition nodes in the delta module context, then sorts the
 * definitions of each changed config source. For each node, properties are compared first (primary
 * type, then mixins, then the remaining properties), then child nodes, then child order. Each
 * difference creates a delta node tagged with a DeltaType. Where the model holds a matching or
 * deleted definition, a copy of that configured state is attached as the delta node's config node,
 * with origins naming the contributing definitions. Inherited export methods serialize repository
 * properties and subtrees.
 */
package com.talvovia.cm.engine.delta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.hippoecm.repository.util.NodeIterable;
import org.hippoecm.repository.util.PropertyIterable;
import org.talvovia.cm.engine.ConfigurationCategoryUtils;
import org.talvovia.cm.engine.ExportConfig;
import org.talvovia.cm.engine.JcrContentExporter;
import org.talvovia.cm.engine.ValueProcessor;
import org.talvovia.cm.model.Group;
import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.impl.ConfigurationModelImpl;
import org.talvovia.cm.model.impl.definition.TreeDefinitionImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationNodeImpl;
import org.talvovia.cm.model.impl.tree.ConfigurationPropertyImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.path.JcrPathSegment;
import org.talvovia.cm.model.path.JcrPaths;
import org.talvovia.cm.model.tree.ConfigurationItemCategory;
import org.talvovia.cm.model.tree.PropertyOperation;
import org.talvovia.cm.model.tree.ValueType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JcrConfigDeltaExporter compares a live JCR repository with a full configuration model
 * and exports a new delta to a module.
 */
public class JcrConfigDeltaExporter extends JcrContentExporter {

    private final static Logger log = LoggerFactory.getLogger(JcrConfigDeltaExporter.class);

    /**
     * Merged model that supplies the configuration tree compared against the repository, the item
     * categories, and previously deleted node and property definitions.
     */
    private ConfigurationModelImpl configurationModel;
    /**
     * Receives every delta and config definition node created here; its module's config sources
     * are sorted once the walk has finished.
     */
    private DeltaModuleContext deltaModuleContext;

    /**
     * Only stores its arguments; all work starts in exportConfigDelta, which must be called with
     * an open session.
     */
    public JcrConfigDeltaExporter(ConfigurationModelImpl configurationModel, ExportConfig exportConfig, DeltaModuleContext deltaModuleContext) {
        super(exportConfig);

        this.configurationModel = configurationModel;
        this.deltaModuleContext = deltaModuleContext;
    }

    /**
     * Compares the whole repository, from the root node, against the configuration root and then
     * puts the resulting definitions into a stable order.
     */
    public void exportConfigDelta(Session session) throws RepositoryException, IOException {

        final Node jcrNode = session.getRootNode();
        final ConfigurationNodeImpl configNode = configurationModel.getConfigurationRootNode();
        // Recursion from the root creates all delta nodes; the sort below must run after it,
        // because it sorts the definition lists that this walk fills.
        exportConfigNodeDelta(jcrNode, configNode);

        // sort the definitions of every changed source of the delta module
        for (SourceImpl source : deltaModuleContext.getModule().getConfigSources()){
            // Sources left unchanged since load are not reordered, so only sources that received
            // delta definitions are sorted.
            if (source.hasChangedSinceLoad()) {
                // Assumes every definition in a changed source wraps a DeltaDefinitionNode; any
                // other node type would fail the cast with a ClassCastException.
                source.getModifiableDefinitions().sort((o1, o2) -> {
                    final DeltaDefinitionNode n1 = (DeltaDefinitionNode) ((ConfigDefinition) o1).getNode(),
                            n2 = (DeltaDefinitionNode) ((ConfigDefinition) o2).getNode();
                    int result;
                    // When at most one side is a delta node, ordering is by plain path; only when
                    // both are delta nodes is their delta path compared.
                    if (!n1.getDeltaType().isDeltaNode() && !n2.getDeltaType().isDeltaNode()) {
                        result = n1.getPath().compareTo(n2.getPath());
                    } else if (n1.getDeltaType().isDeltaNode() != n2.getDeltaType().isDeltaNode()) {
                        result = n1.getPath().compareTo(n2.getPath());
                    } else {
                        result = n1.getDeltaPath().compareTo(n2.getDeltaPath());
                    }
                    // use special sorting for primary/mixins types
                    if (result == 0) {
                        // Ties on path are broken in a fixed priority: a delta node before a
                        // non-delta node, then jcr:primaryType, then jcr:mixinTypes, then JCR
                        // name. For example, two delta nodes at the same path named jcr:mixinTypes
                        // and myProp sort mixins first.
                        if (n1.getDeltaType().isDeltaNode() != n2.getDeltaType().isDeltaNode()) {
                            // delta nodes should come first
                            return n1.getDeltaType().isDeltaNode() ? -1 : 1;
                        } else {
                            if ("jcr:primaryType".equals(n1.getName()) || "jcr:primaryType".equals(n2.getName())) {
                                // primary type properties go first, above everything else (including mixins)
                                return "jcr:primaryType".equals(n1.getName()) ? -1 : 1;
                            } else if ("jcr:mixinTypes".equals(n1.getName()) || "jcr:mixinTypes".equals(n2.getName())) {
                                // mixin properties go second, below primary type
                                return "jcr:mixinTypes".equals(n1.getName()) ? -1 : 1;
                            }
                            // Final tie-break for same-path entries that are neither primary type
                            // nor mixins, so sibling properties come out in name order.
                            return n1.getJcrName().compareTo(n2.getJcrName());
                        }
                    }
                    return result;
                });
            }
        }
    }

    // additional excludes for JcrConfigDeltaExporter
    @Override
    protected boolean shouldExcludeProperty(Property property) throws RepositoryException {
        // No extra property rule is added here; the result is just the inherited decision.
        if (super.shouldExcludeProperty(property)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean shouldExcludeNode(String jcrPath) {
        if (super.shouldExcludeNode(jcrPath)) {
            return true;
        }

        // Any category other than CONFIG, including null, excludes the node and with it its whole
        // subtree, because callers skip excluded children before recursing.
        final ConfigurationItemCategory category = exportConfig.getCategoryForItem(jcrPath, false, configurationModel);
        if (category != ConfigurationItemCategory.CONFIG) {
            log.debug("Ignoring node because of category:{} \n\t{}", category, jcrPath);
            return true;
        }

        return false;
    }

    @Override
    protected DefinitionPropertyImpl exportProperty(final Property property, final DefinitionNodeImpl definitionNode) throws RepositoryException {
        DefinitionPropertyImpl defProperty = super.exportProperty(property, definitionNode);
        // Security properties are forced to SYSTEM category even though they are exported from the
        // repository. Multi-valued ones also get addNewSystemValues so repository-added values are
        // kept.
        if (ConfigurationCategoryUtils.isOverridingCategoryForSecurityProperty(property)) {
            defProperty.setCategory(ConfigurationItemCategory.SYSTEM);
            if (property.isMultiple()) {
                defProperty.setAddNewSystemValues(true);
            }
        }
        return defProperty;
    }

    /**
     * Generate a delta representing any differences in properties between the JCR Node and the related ConfigurationNode
     */
    private void exportPropertiesDelta(final Node jcrNode, final ConfigurationNodeImpl configNode)
            throws RepositoryException, IOException {

        // Primary type and mixins are compared by their own methods before the generic loop. The
        // ADD_PROP loop below skips them so they are not reported twice.
        exportPrimaryTypeDelta(jcrNode, configNode);

        exportMixinsDelta(jcrNode, configNode);

        // First pass: properties present in the repository, producing DEL_PROP for ones unknown to
        // configuration or UPD_PROP for ones whose values differ.
        for (final Property jcrProperty : new PropertyIterable(jcrNode.getProperties())) {

            if (shouldExcludeProperty(jcrProperty)) {
                continue;
            }

            String propName = jcrProperty.getName();

            // Category comes from the configuration node, so a property with no definition can
            // still be classified by category rules.
            ConfigurationItemCategory configPropCategory = configNode.getChildPropertyCategory(propName);

            // Ignore properties whose definition category is not CONFIG
            if (configPropCategory != ConfigurationItemCategory.CONFIG) {
                // but explicitly include security properties whose category is overridden
                if(!ConfigurationCategoryUtils.isOverridingCategoryForSecurityProperty(jcrProperty)) {
                    continue;
                }
            }

            // Never include jcr:uuid properties of hippo-cms config nodes in the delta.
            if (propName.equals("jcr:uuid") && !configNode.getDefinitions().isEmpty()) {
                // Uses the group of the first definition's project; only when that group has the
                // specific name below is jcr:uuid left out entirely.
                Group group = configNode.getDefinitions().get(0).getDefinition().getSource().getModule().getProject().getGroup();
                if ("hippo-cms".equals(group.getName())){
                    continue;
                }
            }

            ConfigurationPropertyImpl configProperty = configNode.getProperty(propName);

            // A repository property with no configured counterpart is reported as a deletion from
            // configuration's point of view, carrying the repository value.
            if (configProperty == null) {

                // Don't create DEL_PROP for jcr:uuid
                if (!propName.equals("jcr:uuid")) {
                    // property is in repo but does not exist in config, so add a DEL_PROP operation to the delta
                    final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.DEL_PROP, jcrNode.getPath(), propName);
                    // The delta node receives the live property, so the delta shows the value that
                    // configuration lacks.
                    exportProperty(jcrProperty, deltaNode);
                    // if configuration has a deleted definition of this property, include it in the delta as a delete
                    final ConfigurationPropertyImpl deletedConfigProperty = configurationModel.resolveDeletedProperty(configNode.getJcrPath().resolve(propName));
                    // A deleted definition found in the model is copied with operation DELETE, so
                    // the delta shows both the repository value and the configured delete.
                    if (deletedConfigProperty != null) {
                        deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), deletedConfigProperty).getParent());
                        deltaNode.getConfigNode().getProperty(propName).setOperation(PropertyOperation.DELETE);
                        deltaNode.setOrigins(getPropertyOrigins(deletedConfigProperty));
                    }
                }
            } else {
                // Check if the property is modified in the repository with respect to configuration.
                // If it is, this generates an UPD_PROP delta statement
                exportPropertyDelta(jcrProperty, configProperty);
            }

        }

        // now check for ADD_PROP definitions; i.e. property exists in configuration but not in repository
        for (String configPropName : configNode.getPropertyNames())
        {
            // Primary type and mixins were handled by exportPrimaryTypeDelta and exportMixinsDelta
            // above.
            if ("jcr:primaryType".equals(configPropName) || "jcr:mixinTypes".equals(configPropName)) {
                continue;
            }

            boolean hasConfigProperty = false;
            // A NamespaceException, for example a property name whose prefix is not registered in
            // the repository, is taken as absence, leaving the flag false.
            try {
                hasConfigProperty = jcrNode.hasProperty(configPropName);
            } catch (NamespaceException e) {
                // NamespaceException means there is no property
            }

            if (!hasConfigProperty) {
                // Excluded paths produce no ADD_PROP even though the property is missing from the
                // repository.
                if (!exportConfig.isExcludedPath(configNode.getProperty(configPropName).getPath())) {
                    final ConfigurationPropertyImpl configProperty = configNode.getProperty(configPropName);
                    final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.ADD_PROP, jcrNode.getPath(), configPropName);
                    // Repository side is an empty, untyped property marked DELETE to show it is
                    // absent. The config node holds the configured value and origins.
                    final DefinitionPropertyImpl repoProp = deltaNode.addProperty(configPropName, null, Collections.emptyList());
                    repoProp.setOperation(PropertyOperation.DELETE);
                    deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), configProperty).getParent());
                    deltaNode.setOrigins(getPropertyOrigins(configProperty));
                }
            }
        }
    }

    private void exportPrimaryTypeDelta(Node jcrNode, ConfigurationNodeImpl configNode) throws RepositoryException, IOException {
        // Honors exclusion of the primary type path; when excluded, no primary type difference is
        // ever reported for this node.
        if (exportConfig.isExcludedPath(configNode.getPath() + "/"+ "jcr:primaryType")) {
            return;
        }

        // Every JCR node has jcr:primaryType, so it is read directly and compared via the same
        // path as other properties, producing UPD_PROP when it differs.
        final Property primaryTypeProperty = jcrNode.getProperty("jcr:primaryType");
        exportPropertyDelta(primaryTypeProperty, configNode.getProperty("jcr:primaryType"));
    }

    private void exportMixinsDelta(final Node jcrNode, final ConfigurationNodeImpl configNode) throws RepositoryException {
        if (exportConfig.isExcludedPath(configNode.getPath() + "/"+ "jcr:mixinTypes")) {
            return;
        }

        // Repository mixins come from getMixinNodeTypes, not the jcr:mixinTypes property, and are
        // compared as a set of names.
        final ConfigurationPropertyImpl mixinsProperty = configNode.getProperty("jcr:mixinTypes");
        final NodeType[] mixinNodeTypes = jcrNode.getMixinNodeTypes();
        if (mixinNodeTypes.length > 0) {
            final Set<String> jcrMixins = new HashSet<>();
            for (NodeType mixinNodeType : mixinNodeTypes) {
                jcrMixins.add(mixinNodeType.getName());
            }

            // Example: config {a, c}, repository {a, b}: c is missing, so the set stays {a, b} and
            // the whole repository list goes into the delta.
            if (mixinsProperty != null && mixinsProperty.getValues().stream().anyMatch(v -> !jcrMixins.contains(v.getString()))) {
                // some configured mixins are missing in the repository: keep all repository mixins in the delta
            } else {
                // Remove the mixins that are already defined by configuration, because we don't want to add those to the
                // delta.
                if (mixinsProperty != null) {
                    // Example: config {a}, repository {a, b}: every configured mixin exists, so a
                    // is removed and only {b} remains as the extra mixin.
                    mixinsProperty.getValues().stream().forEach(v -> jcrMixins.remove(v.getString()));
                }
            }

            // An empty set means configuration already describes the repository mixins, so no
            // delta is made. Value order follows HashSet iteration, not repository order.
            if (!jcrMixins.isEmpty()) {
                // generate a delta statement with the current mixins from repository, filtered by any mixins in configuration
                final DeltaType deltaType = mixinsProperty != null ? DeltaType.UPD_PROP : DeltaType.DEL_PROP;
                final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(deltaType, jcrNode.getPath(), "jcr:mixinTypes");
                deltaNode.addProperty("jcr:mixinTypes", ValueType.NAME, jcrMixins.stream().map(ValueImpl::new).collect(Collectors.toList()));
                if (mixinsProperty != null) {
                    deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), mixinsProperty).getParent());
                    deltaNode.setOrigins(getPropertyOrigins(mixinsProperty));
                } else {
                    // Same deleted-definition handling as for ordinary DEL_PROP, so a configured
                    // delete of the mixins is shown next to the repository mixins.
                    final ConfigurationPropertyImpl deletedMixinsProperty = configurationModel.resolveDeletedProperty(configNode.getJcrPath().resolve("jcr:mixinTypes"));
                    if (deletedMixinsProperty != null) {
                        deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), deletedMixinsProperty).getParent());
                        deltaNode.getConfigNode().getProperty("jcr:mixinTypes").setOperation(PropertyOperation.DELETE);
                        deltaNode.setOrigins(getPropertyOrigins(deletedMixinsProperty));
                    }
                }
            }
        } else {
            // in this case, delta to remove
            if (mixinsProperty != null) {
                // mixins exist in configuration but not in repository: delta as ADD_PROP with a DELETE operation
                final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.ADD_PROP, jcrNode.getPath(), "jcr:mixinTypes");
                // Repository has no mixins but configuration does: the repository side is an empty
                // NAME property marked DELETE, mirroring the ADD_PROP pattern for regular
                // properties.
                final DefinitionPropertyImpl repoProp = deltaNode.addProperty("jcr:mixinTypes", ValueType.NAME, Collections.emptyList());
                repoProp.setOperation(PropertyOperation.DELETE);
                deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), mixinsProperty).getParent());
                deltaNode.setOrigins(getPropertyOrigins(mixinsProperty));
            }
        }
    }

    private void exportPropertyDelta(final Property property, final ConfigurationPropertyImpl configProperty)
            throws RepositoryException, IOException
    {
        // Check if the property is modified in the repository with respect to configuration.
        // If it is, this generates an UPD_PROP delta statement
        if (!ValueProcessor.propertyIsIdentical(property, configProperty)) {
            // Delta node is placed at the property's parent path and keyed by property name, so
            // its path matches the config node created just after.
            final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.UPD_PROP, property.getParent().getPath(), property.getName());
            exportProperty(property, deltaNode);
            deltaNode.setConfigNode(createConfigDefinitionProperty(deltaNode.getPath(), configProperty).getParent());
            deltaNode.setOrigins(getPropertyOrigins(configProperty));
            // Runs after exportProperty filled the delta property, because it rewrites those
            // exported values in place.
            checkUseConfigValueResources(configProperty, deltaNode.getProperty(property.getName()));
        }
    }

    private void checkUseConfigValueResources(final ConfigurationPropertyImpl configProperty, DefinitionPropertyImpl repoProperty) {
        // check to see if value resources in delta property can be reduced to simply a string path to pre-existing resources
        if (configProperty.getValueType() == repoProperty.getValueType() && configProperty.isMultiple() == repoProperty.isMultiple()) {
            // Applies only when type and multiplicity match and at least one configured STRING
            // value is a resource, so the delta can point at the existing resource instead of
            // inlining text.
            if (configProperty.getValueType() == ValueType.STRING &&
                    ((configProperty.isMultiple() && configProperty.getValues().stream().filter(ValueImpl::isResource).findFirst().isPresent())
                            || (!configProperty.isMultiple() && configProperty.getValue().isResource()))) {
                if (configProperty.isMultiple()) {
                    final List<ValueImpl> configValues = configProperty.getValues();
                    final List<ValueImpl> repoValues = repoProperty.getValues();
                    // Values are paired by index up to the shorter list; extra values on either
                    // side are left untouched.
                    for (int i = 0; i < configValues.size() && i < repoValues.size(); i++) {
                        if (configValues.get(i).isResource() && !repoValues.get(i).isResource()) {
                            // Only a configured resource paired with an inline repository value is
                            // converted; a repository value that is already a resource is kept.
                            makeStringResourceValue(repoValues.get(i), configValues.get(i).getString());
                        }
                    }
                } else {
                    if (!repoProperty.getValue().isResource()) {
                        makeStringResourceValue(repoProperty.getValue(), configProperty.getValue().getString());
                    }
                }
            } else if (configProperty.getValueType() == ValueType.BINARY &&
                    ((configProperty.isMultiple() && configProperty.getValues().stream().filter(ValueImpl::isResource).findFirst().isPresent())
                            || (!configProperty.isMultiple() && configProperty.getValue().isResource()))) {
                if (configProperty.isMultiple()) {
                    final List<ValueImpl> configValues = configProperty.getValues();
                    final List<ValueImpl> repoValues = repoProperty.getValues();
                    // Binary values are rewritten only when the repository value is a new
                    // resource; it then takes the configured resource path and stays flagged as
                    // new.
                    for (int i = 0; i < configValues.size() && i < repoValues.size(); i++) {
                        if (configValues.get(i).isResource() && repoValues.get(i).isNewResource()) {
                            repoValues.get(i).setResourceValue(configValues.get(i).getString());
                            repoValues.get(i).setNewResource(true);
                        }
                    }
                } else {
                    if (repoProperty.getValue().isNewResource()) {
                        repoProperty.getValue().setResourceValue(configProperty.getValue().getString());
                        repoProperty.getValue().setNewResource(true);
                    }
                }
            }
        }
    }

    private void makeStringResourceValue(final ValueImpl value, final String candidateResourcePath) {
        // use only the file name part of the configured resource path
        int lastSlash = candidateResourcePath.lastIndexOf('/');
        // Example: "resources/body.html" gives "body.html"; a path without a slash is used whole.
        value.makeStringResourceValue(lastSlash > -1 ? candidateResourcePath.substring(lastSlash +1) : candidateResourcePath);
    }

    /**
     * Generate a delta representing any differences in structure and content between the JCR Node and the related ConfigurationNode
     */
    private void exportConfigNodeDelta(final Node jcrNode, final ConfigurationNodeImpl configNode)
            throws RepositoryException, IOException {

        final String jcrNodePath = jcrNode.getPath();
        log.debug("Building delta for node: \n\t{}", jcrNodePath);

        exportPropertiesDelta(jcrNode, configNode);

        // Child order is compared only when the primary type allows orderable children and the
        // configuration node does not ask to ignore reordering; null counts as not ignoring.
        final boolean orderingIsRelevant = jcrNode.getPrimaryNodeType().hasOrderableChildNodes() &&
                ( configNode.getIgnoreReorderedChildren() == null || !configNode.getIgnoreReorderedChildren() );
        final List<JcrPathSegment> jcrChildNodeNames = new ArrayList<>();
        final List<JcrPathSegment> configChildNodeNames = new ArrayList<>();

        for (final Node jcrChildNode : new NodeIterable(jcrNode.getNodes())) {
            final String jcrChildPath = jcrChildNode.getPath();

            // Virtual children are skipped entirely; they are neither exported nor counted in the
            // order list.
            if (isVirtual(jcrChildNode)) {
                log.debug("Ignoring node because it is virtual:\n\t{}", jcrChildPath);
                continue;
            }

            if (shouldExcludeNode(jcrChildPath)) {
                continue;
            }

            // The same-name-sibling index is kept here so that configNode.getNode can find the
            // matching sibling. It is dropped in the order list, as it is for the configured names.
            final JcrPathSegment jcrChildNodeName = JcrPaths.getSegment(jcrChildNode.getName(), jcrChildNode.getIndex());
            // Only the index-free name is recorded, so the repository list matches the
            // configuration list, which is built the same way.
            if (orderingIsRelevant) {
                jcrChildNodeNames.add(jcrChildNodeName.suppressIndex());
            }

            // Check if the node existed in configuration
            final ConfigurationNodeImpl childConfigNode = configNode.getNode(jcrChildNodeName);

            // If null, the node does not exist in configuration, so add a DEL_NODE operation to the delta
            if (childConfigNode == null) {
                // Repository child missing from configuration: the delta carries the full
                // repository subtree.
                final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.DEL_NODE, jcrChildPath, null);
                // Properties are sorted before the grandchildren are exported, so the delta node's
                // own properties appear in a stable order.
                exportProperties(jcrChildNode, deltaNode);
                deltaNode.sortProperties();
                for (Node jcrGrandchildNode : new NodeIterable(jcrChildNode.getNodes())) {
                    exportNode(jcrGrandchildNode, deltaNode, Collections.emptySet());
                }
                // if configuration has a deleted definition of this node, include it in the delta as a delete
                final ConfigurationNodeImpl deletedChildConfigNode = configurationModel.resolveDeletedNode(configNode.getJcrPath().resolve(jcrChildNodeName.suppressIndex()));
                // Lookup uses the index-free child path, so a same-name sibling matches the
                // deleted definition of its plain name.
                if (deletedChildConfigNode != null) {
                    deltaNode.setConfigNode(createConfigDefinitionNode(jcrChildPath, deletedChildConfigNode));
                    deltaNode.getConfigNode().setDelete(true);
                    deltaNode.setOrigins(getAllNodeOrigins(deletedChildConfigNode));
                }
            }
            else {
                // the node existed: call the method recursively for that child node
                exportConfigNodeDelta(jcrChildNode, childConfigNode);
            }
        }

        // now check for ADD_NODE definitions i.e. nodes in configuration that have never been observed in repository
        for (ConfigurationNodeImpl childConfigNode : configNode.getNodes()) {
            // Indices are removed so the path can be checked for exclusion and used as the delta
            // path in the same form as other configured paths.
            final String childNodePath = childConfigNode.getJcrPath().suppressIndices().toString();
            if (shouldExcludeNode(childNodePath)) {
                continue;
            }

            // Configured names are recorded before the presence check, so the list covers every
            // non-excluded configured child, present or not.
            if (orderingIsRelevant) {
                configChildNodeNames.add(childConfigNode.getJcrName().suppressIndex());
            }

            boolean hasChildNode = false;
            try {
                // The JCR name may carry a same-name-sibling index; hasNode accepts it as a
                // relative path. A NamespaceException again means absence.
                hasChildNode = jcrNode.hasNode(childConfigNode.getJcrName().toString());
            } catch (NamespaceException e) {
                // NamespaceException means there is no node
            }
            if (!hasChildNode) {
                // Configured child absent from the repository: the delta node is marked delete and
                // its config node copies the whole configured subtree.
                final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.ADD_NODE, childNodePath, null);
                deltaNode.setDelete(true);
                deltaNode.setConfigNode(createConfigDefinitionNode(childNodePath, childConfigNode));
                deltaNode.setOrigins(getAllNodeOrigins(childConfigNode));
            }
        }

        // Differing lists trigger ORD_NODE. Example: repository [a, b] against config [b, a]
        // differ. Repository [a, b, c] against config [a, b] also differ, so a DEL_NODE child also
        // yields an ORD_NODE.
        if (orderingIsRelevant && !jcrChildNodeNames.equals(configChildNodeNames)) {
            final DeltaDefinitionNode deltaNode = deltaModuleContext.createDeltaDefinitionNode(DeltaType.ORD_NODE, jcrNodePath, null);
            // The delta node holds the repository order and its config node holds the configured
            // order, both stored as the ordered-children meta property.
            createNodeNamesProperty(deltaNode, jcrChildNodeNames);
            deltaNode.setConfigNode(deltaModuleContext.createConfigDefinitionNode(jcrNodePath));
            createNodeNamesProperty(deltaNode.getConfigNode(), configChildNodeNames);
        }
    }

    private List<DeltaOrigin> getPropertyOrigins(final ConfigurationPropertyImpl configProperty) {
        // Each definition of the property becomes one origin, in the order the property lists
        // them.
        return configProperty.getDefinitions().stream().map(DeltaOrigin::new).collect(Collectors.toList());
    }

    private List<DeltaOrigin> getAllNodeOrigins(final ConfigurationNodeImpl configNode) {
        // Tracks definitions already turned into origins so a definition shared across many
        // descendants appears once.
        final Set<TreeDefinitionImpl> collectedDefinitions = new HashSet<>();
        // start with shallow definitions, then recurse all child entities, but don't re-collect a given definition
        final List<DeltaOrigin> allOrigins = getNodeOrigins(configNode);
        for (DeltaOrigin origin : allOrigins) {
            // Seeds the set with the node's own definitions before the recursive pass adds
            // descendants.
            collectedDefinitions.add(origin.getDefinitionItem().getDefinition());
        }
        // Appends origins depth-first in place; the returned list is the same one being filled.
        collectAllNodeOrigins(configNode, allOrigins, collectedDefinitions);
        return allOrigins;
    }

    private void collectAllNodeOrigins(final ConfigurationNodeImpl configNode, final List<DeltaOrigin> allOrigins,
                                       final Set<TreeDefinitionImpl> collectedOrigins) {
        // Per level, property origins come first, then each child's node origins followed by that
        // child's subtree.
        configNode.getProperties().forEach(prop -> {
            for (DeltaOrigin origin : getPropertyOrigins(prop)) {
                // Set.add returns false for a definition already collected, which drops the
                // duplicate origin.
                if (collectedOrigins.add(origin.getDefinitionItem().getDefinition())) {
                    allOrigins.add(origin);
                }
            }
        });
        configNode.getNodes().forEach(child -> {
            for (DeltaOrigin origin : getNodeOrigins(child)) {
                if (collectedOrigins.add(origin.getDefinitionItem().getDefinition())) {
                    allOrigins.add(origin);
                }
            }
            collectAllNodeOrigins(child, allOrigins, collectedOrigins);
        });
    }

    private List<DeltaOrigin> getNodeOrigins(final ConfigurationNodeImpl configNode) {
        return configNode.getDefinitions().stream().map(DeltaOrigin::new).collect(Collectors.toList());
    }

    private DefinitionPropertyImpl createNodeNamesProperty(final DefinitionNodeImpl defNode, final List<JcrPathSegment> nodeNames) {
        // Names are stored as plain strings without same-name-sibling indices, in list order,
        // which is what the ORD_NODE comparison depends on.
        final List<ValueImpl> values = new ArrayList<>(nodeNames.size());
        for(JcrPathSegment name : nodeNames) {
            values.add(new ValueImpl(name.suppressIndex().toString()));
        }
        return defNode.addProperty(DeltaConstants.META_ORDERED_CHILDREN_KEY,ValueType.STRING, values);
    }

    private DefinitionNodeImpl createConfigDefinitionNode(final String nodePath, final ConfigurationNodeImpl configNode) {
        // Creates a fresh config definition node at the given path in the delta context and fills
        // it with a deep copy of the configured subtree.
        return createConfigDefinitionNode(deltaModuleContext.createConfigDefinitionNode(nodePath),  configNode);
    }

    private DefinitionPropertyImpl createConfigDefinitionProperty(final String nodePath, final ConfigurationPropertyImpl configProperty) {
        return createConfigDefinitionProperty(deltaModuleContext.createConfigDefinitionNode(nodePath),  configProperty);
    }

    private DefinitionPropertyImpl createConfigDefinitionProperty(final DefinitionNodeImpl node, final ConfigurationPropertyImpl configProperty) {
        final DefinitionPropertyImpl property;
        // Multi-valued properties keep the configured value type explicitly; single values are
        // added from one cloned value.
        if (configProperty.isMultiple()) {
            final List<ValueImpl> values = configProperty.getValues().stream().map(this::createConfigurationValueClone).collect(Collectors.toList());
            property = node.addProperty(configProperty.getName(), configProperty.getValueType(), values);
        } else {
            property = node.addProperty(configProperty.getName(), createConfigurationValueClone(configProperty.getValue()));
        }
        // preserve category, if set
        if (ConfigurationItemCategory.SYSTEM == configProperty.getParent().getChildPropertyCategory(configProperty.getName())) {
            // Only SYSTEM is carried over from the parent's category rules; other categories are
            // not copied to the new property.
            property.setCategory(ConfigurationItemCategory.SYSTEM);
        }
        // Carries the flag that lets repository-added system values be kept.
        if (configProperty.isAddNewSystemValues()) {
            property.setAddNewSystemValues(true);
        }
        return property;
    }

    private ValueImpl createConfigurationValueClone(ValueImpl value) {
        // Values are cloned so the delta copy can have its resource path rewritten without
        // changing the configuration model.
        final ValueImpl valueClone = value.clone();
        if (value.isResource()) {
            // Resource paths are relative to their source, so the owning source resolves them to a
            // module path first.
            SourceImpl valueSource = value.getDefinition().getSource();
            String resourceModulePath = valueSource.toModulePath(value.getString());
            // Result is the delta configuration prefix, then the owning module's full name, then
            // the module path, so the delta points at the original module's resource file.
            valueClone.setResourceValue(DeltaConstants.DELTA_CONFIGURATION_FOLDER_PREFIX + valueSource.getModule().getFullName() + resourceModulePath);
        }
        return valueClone;
    }

    private DefinitionNodeImpl createConfigDefinitionNode(final DefinitionNodeImpl node, final ConfigurationNodeImpl configNode) {
        // All properties of the configured node are copied before any child, so each level is
        // filled before the next is built.
        configNode.getProperties().forEach(prop -> {
            createConfigDefinitionProperty(node, prop);
        });
        // Children are added under their index-free names and copied recursively, giving the whole
        // configured subtree.
        configNode.getNodes().forEach(childNode -> {
           createConfigDefinitionNode(node.addNode(childNode.getJcrName().suppressIndex().toString()), childNode);
        });
        return node;
    }
}
