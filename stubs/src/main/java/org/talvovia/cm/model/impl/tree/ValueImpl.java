// Stand-in for the configuration-management library: a property value, plain or a resource file.
package org.talvovia.cm.model.impl.tree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.talvovia.cm.model.impl.definition.TreeDefinitionImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.tree.ValueType;

public class ValueImpl implements Cloneable {

    private String string;
    private final ValueType type;
    private boolean resource;
    private boolean newResource;
    private String internalResourcePath;
    private String resourceContent;
    private DefinitionPropertyImpl parent;

    public ValueImpl(final String string) {
        this(string, ValueType.STRING, false, false);
    }

    public ValueImpl(final String string, final ValueType type, final boolean resource, final boolean newResource) {
        this.string = string;
        this.type = type;
        this.resource = resource;
        this.newResource = newResource;
    }

    public String getString() {
        return string;
    }

    public ValueType getType() {
        return type;
    }

    public boolean isResource() {
        return resource;
    }

    public boolean isNewResource() {
        return newResource;
    }

    public void setNewResource(final boolean newResource) {
        this.newResource = newResource;
    }

    public void setResourceValue(final String resourcePath) {
        string = resourcePath;
        resource = true;
    }

    /**
     * Turns a plain string into a new resource file named resourcePath that holds the string.
     */
    public void makeStringResourceValue(final String resourcePath) {
        resourceContent = string;
        string = resourcePath;
        resource = true;
        newResource = true;
    }

    /**
     * Where the content of a new resource is read from, through the module's resource input provider.
     */
    public void setInternalResourcePath(final String internalResourcePath) {
        this.internalResourcePath = internalResourcePath;
    }

    public InputStream getResourceInputStream() throws IOException {
        if (resourceContent != null) {
            return new ByteArrayInputStream(resourceContent.getBytes(StandardCharsets.UTF_8));
        }
        final SourceImpl source = getDefinition().getSource();
        return source.getModule().getConfigResourceInputProvider()
                .getResourceInputStream(source, internalResourcePath != null ? internalResourcePath : string);
    }

    public TreeDefinitionImpl getDefinition() {
        return parent == null ? null : parent.getDefinition();
    }

    void setParent(final DefinitionPropertyImpl parent) {
        this.parent = parent;
    }

    @Override
    public ValueImpl clone() {
        try {
            final ValueImpl clone = (ValueImpl) super.clone();
            clone.parent = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
