// Stand-in for the configuration-management library: a source of config definitions.
package org.talvovia.cm.model.impl.source;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.definition.ConfigDefinitionImpl;

public class ConfigSourceImpl extends SourceImpl {

    public ConfigSourceImpl(final String path, final ModuleImpl module) {
        super(path, module);
    }

    public ConfigDefinitionImpl addConfigDefinition() {
        final ConfigDefinitionImpl definition = new ConfigDefinitionImpl(this);
        getModifiableDefinitions().add(definition);
        markChanged();
        return definition;
    }
}
