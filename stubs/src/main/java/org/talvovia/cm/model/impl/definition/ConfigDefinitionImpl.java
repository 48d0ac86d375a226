// Stand-in for the configuration-management library: a definition of configuration.
package org.talvovia.cm.model.impl.definition;

import org.talvovia.cm.model.definition.ConfigDefinition;
import org.talvovia.cm.model.definition.DefinitionType;
import org.talvovia.cm.model.impl.source.SourceImpl;

public class ConfigDefinitionImpl extends TreeDefinitionImpl implements ConfigDefinition {

    public ConfigDefinitionImpl(final SourceImpl source) {
        super(source);
    }

    @Override
    public DefinitionType getType() {
        return DefinitionType.CONFIG;
    }
}
