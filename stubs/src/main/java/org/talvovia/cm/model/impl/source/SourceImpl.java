// Stand-in for the configuration-management library: a source file of a module and its definitions.
package org.talvovia.cm.model.impl.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talvovia.cm.model.definition.Definition;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.source.Source;

public abstract class SourceImpl implements Source {

    private final String path;
    private final ModuleImpl module;
    private final List<Definition> definitions = new ArrayList<>();
    private boolean changed;

    protected SourceImpl(final String path, final ModuleImpl module) {
        this.path = path;
        this.module = module;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public ModuleImpl getModule() {
        return module;
    }

    @Override
    public String getFolderPath() {
        return path.contains("/") ? StringUtils.substringBeforeLast(path, "/") : "";
    }

    @Override
    public String toModulePath(final String resourcePath) {
        if (resourcePath.startsWith("/")) {
            return resourcePath;
        }
        return StringUtils.prependIfMissing(getFolderPath() + "/" + resourcePath, "/");
    }

    public List<Definition> getDefinitions() {
        return Collections.unmodifiableList(definitions);
    }

    public List<Definition> getModifiableDefinitions() {
        return definitions;
    }

    public boolean hasChangedSinceLoad() {
        return changed;
    }

    protected void markChanged() {
        changed = true;
    }
}
