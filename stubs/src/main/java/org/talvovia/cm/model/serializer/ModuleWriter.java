// Stand-in for the configuration-management library: writes a module's config sources and the resource files they name.
package org.talvovia.cm.model.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.source.ConfigSourceImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.impl.tree.DefinitionPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.tree.ValueType;

public class ModuleWriter {

    protected SourceSerializer createSourceSerializer(final ModuleContext moduleContext, final SourceImpl source,
                                                      final boolean explicitSequencing) {
        return new SourceSerializer(moduleContext, source, explicitSequencing);
    }

    public void writeModule(final ModuleImpl module, final ModuleContext moduleContext) throws IOException {
        moduleContext.collectKnownResourcePaths();
        for (ConfigSourceImpl source : module.getConfigSources()) {
            final List<ValueImpl> resources = new ArrayList<>();
            for (Definition definition : source.getDefinitions()) {
                collectResourceValues(((ConfigDefinition) definition).getNode(), resources);
            }
            for (ValueImpl value : resources) {
                if (value.isNewResource()) {
                    moduleContext.resolveNewResourceValuePath(source, value);
                }
            }
            final SourceSerializer serializer = createSourceSerializer(moduleContext, source, false);
            try (OutputStream out = moduleContext.configOutputProvider.getSourceOutputStream(source)) {
                serializer.serialize(out);
            }
            for (ValueImpl value : serializer.getResourceValues()) {
                if (value.getType() == ValueType.BINARY) {
                    moduleContext.serializeBinaryValue(value.getDefinition().getSource(), value.getString(), value);
                } else {
                    moduleContext.serializeResourceValue(value.getDefinition().getSource(), value);
                }
            }
        }
    }

    private static void collectResourceValues(final DefinitionNodeImpl node, final List<ValueImpl> resources) {
        for (DefinitionPropertyImpl property : node.getProperties()) {
            for (ValueImpl value : property.getValues()) {
                if (value.isResource()) {
                    resources.add(value);
                }
            }
        }
        for (DefinitionNodeImpl child : node.getNodes()) {
            collectResourceValues(child, resources);
        }
    }
}
