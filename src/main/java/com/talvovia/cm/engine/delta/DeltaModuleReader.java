/*
 * Reads a delta module by first setting the module's config resource input provider from the
 * context, then processing only its config sources. Each config source is parsed by a
 * DeltaSourceParser. The context must be a DeltaModuleContext, or the cast fails.
 */
package com.talvovia.cm.engine.delta;

import java.io.IOException;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.parser.ModuleReader;
import org.talvovia.cm.model.parser.ParserException;
import org.talvovia.cm.model.parser.SourceParser;
import org.talvovia.cm.model.serializer.ModuleContext;

public class DeltaModuleReader extends ModuleReader {

    @Override
    protected SourceParser getConfigSourceParser(ModuleContext moduleContext, boolean verifyOnly) {
        return new DeltaSourceParser((DeltaModuleContext)moduleContext);
    }

    @Override
    public void readModule(final ModuleImpl module, final ModuleContext moduleContext, final boolean verifyOnly)
            throws IOException, ParserException {

        module.setConfigResourceInputProvider(moduleContext.getConfigInputProvider());
        processConfigSources(verifyOnly, module, moduleContext);
    }
}
