// Stand-in for the configuration-management library: compares repository properties with configured ones.
package org.talvovia.cm.engine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.talvovia.cm.model.impl.tree.ConfigurationPropertyImpl;
import org.talvovia.cm.model.impl.tree.ValueImpl;
import org.talvovia.cm.model.tree.ValueType;

public final class ValueProcessor {

    private ValueProcessor() {
    }

    /**
     * Same type, multiplicity and values; a configured resource compares by its content. A missing configured
     * property is never identical.
     */
    public static boolean propertyIsIdentical(final Property property, final ConfigurationPropertyImpl configProperty)
            throws RepositoryException, IOException {
        if (configProperty == null || configProperty.getValueType() == null
                || property.getType() != configProperty.getValueType().getJcrType()
                || property.isMultiple() != configProperty.isMultiple()) {
            return false;
        }
        final ValueType type = configProperty.getValueType();
        if (!property.isMultiple()) {
            return valueIsIdentical(property, property.getValue(), configProperty.getValue(), type);
        }
        final Value[] values = property.getValues();
        final List<ValueImpl> configValues = configProperty.getValues();
        if (values.length != configValues.size()) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (!valueIsIdentical(property, values[i], configValues.get(i), type)) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueIsIdentical(final Property property, final Value value, final ValueImpl configValue,
                                            final ValueType type)
            throws RepositoryException, IOException {
        if (!configValue.isResource()) {
            return sameValue(property, value, configValue.getString(), type);
        }
        final byte[] configured;
        try (InputStream in = configValue.getResourceInputStream()) {
            configured = in.readAllBytes();
        }
        return type == ValueType.BINARY ? Arrays.equals(binaryBytes(value), configured)
                : value.getString().equals(new String(configured, StandardCharsets.UTF_8));
    }

    private static byte[] binaryBytes(final Value value) throws RepositoryException, IOException {
        final Binary binary = value.getBinary();
        try (InputStream in = binary.getStream()) {
            return in.readAllBytes();
        } finally {
            binary.dispose();
        }
    }

    /**
     * Compared in the repository's own form of the type, so that "1.50" and "1.5" match.
     */
    private static boolean sameValue(final Property property, final Value value, final String configured, final ValueType type)
            throws RepositoryException {
        return value.getString().equals(property.getSession().getValueFactory().createValue(configured, type.getJcrType()).getString());
    }
}
