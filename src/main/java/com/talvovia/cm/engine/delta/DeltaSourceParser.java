/*
 * A source parser that resolves resources through the delta context's config input provider. Its
 * source construction and definition-node population steps both do nothing, so those steps add no
 * sources or definition content to the module.
 */
package com.talvovia.cm.engine.delta;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.tree.DefinitionNodeImpl;
import org.talvovia.cm.model.parser.ParserException;
import org.talvovia.cm.model.parser.SourceParser;
import org.yaml.snakeyaml.nodes.Node;

public class DeltaSourceParser extends SourceParser {

    private DeltaModuleContext deltaModuleContext;

    /**
     * @param deltaModuleContext context whose config input provider is used for resolving resources
     */
    public DeltaSourceParser(final DeltaModuleContext deltaModuleContext) {
        super(deltaModuleContext.getConfigInputProvider());
        this.deltaModuleContext = deltaModuleContext;
    }

    @Override
    protected void constructSource(String path, Node src, ModuleImpl parent) throws ParserException {
        // no op
    }

    @Override
    protected void populateDefinitionNode(DefinitionNodeImpl definitionNode, Node node) throws ParserException {
        // no op
    }

}
