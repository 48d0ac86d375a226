/*
 * Writes modules with a DeltaSourceSerializer for each source, so delta nodes get their delta
 * form. Any context other than a DeltaModuleContext fails the cast.
 */
package com.talvovia.cm.engine.delta;

import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.serializer.ModuleContext;
import org.talvovia.cm.model.serializer.ModuleWriter;
import org.talvovia.cm.model.serializer.SourceSerializer;

public class DeltaModuleWriter extends ModuleWriter {
    @Override
    protected SourceSerializer createSourceSerializer(ModuleContext moduleContext, SourceImpl source, boolean explicitSequencing) {
        return new DeltaSourceSerializer((DeltaModuleContext) moduleContext, source, explicitSequencing);
    }
}
