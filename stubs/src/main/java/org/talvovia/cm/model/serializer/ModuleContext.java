// Stand-in for the configuration-management library: where a module is read from and written to.
package org.talvovia.cm.model.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.source.FileResourceInputProvider;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.source.ResourceInputProvider;

public class ModuleContext {

    protected final ModuleImpl module;
    private Path configRoot;
    protected FileResourceOutputProvider configOutputProvider;
    protected FileResourceOutputProvider contentOutputProvider;
    protected final ResourceNameResolver configNameResolver = new ResourceNameResolver();
    protected final ResourceNameResolver contentNameResolver = new ResourceNameResolver();

    public ModuleContext(final ModuleImpl module, final Path moduleDescriptorPath) {
        this.module = module;
        this.configRoot = moduleDescriptorPath.resolveSibling("hcm-config");
    }

    public ModuleImpl getModule() {
        return module;
    }

    public Path getConfigRoot() {
        return configRoot;
    }

    public void setConfigRoot(final Path configRoot) {
        this.configRoot = configRoot;
    }

    public ResourceInputProvider getConfigInputProvider() {
        return new FileResourceInputProvider(configRoot);
    }

    /**
     * Starts a write run: names handed out before no longer count.
     */
    public void collectKnownResourcePaths() throws IOException {
        configNameResolver.clear();
        contentNameResolver.clear();
    }

    public String generateUniqueName(final SourceImpl source, final ValueImpl value) {
        return uniqueResourcePath(source, value);
    }

    public void resolveNewResourceValuePath(final SourceImpl source, final ValueImpl value) {
        value.setResourceValue(uniqueResourcePath(source, value));
    }

    public void serializeBinaryValue(final SourceImpl source, final String finalName, final ValueImpl value) {
        writeResource(source, finalName, value);
    }

    public void serializeResourceValue(final SourceImpl source, final ValueImpl value) {
        writeResource(source, value.getString(), value);
    }

    /**
     * Unique among the module paths named in this run; keeps the value's form (relative to the source folder or
     * module-absolute).
     */
    private String uniqueResourcePath(final SourceImpl source, final ValueImpl value) {
        final String path = value.getString();
        final String unique = configNameResolver.generateName(source.toModulePath(path));
        return path.startsWith("/") ? unique : unique.substring(source.toModulePath("").length());
    }

    private void writeResource(final SourceImpl source, final String resourcePath, final ValueImpl value) {
        try (InputStream in = value.getResourceInputStream();
             OutputStream out = configOutputProvider.getResourceOutputStream(source, resourcePath)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write resource '" + resourcePath + "' of source '" + source.getPath() + "'", e);
        }
    }
}
