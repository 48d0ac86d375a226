// Stand-in for the configuration-management library: reads exported binary values from the repository.
package org.talvovia.cm.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Binary;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.talvovia.cm.model.source.ResourceInputProvider;
import org.talvovia.cm.model.source.Source;

public class JcrResourceInputProvider implements ResourceInputProvider {

    private final Session session;

    public JcrResourceInputProvider(final Session session) {
        this.session = session;
    }

    /**
     * @param resourcePath the JCR path of a binary property; a trailing [i] picks value i of a multi-valued one
     */
    @Override
    public InputStream getResourceInputStream(final Source source, final String resourcePath) throws IOException {
        String propertyPath = resourcePath;
        int index = -1;
        if (resourcePath.endsWith("]")) {
            final int bracket = resourcePath.lastIndexOf('[');
            propertyPath = resourcePath.substring(0, bracket);
            index = Integer.parseInt(resourcePath.substring(bracket + 1, resourcePath.length() - 1));
        }
        try {
            final Property property = session.getProperty(propertyPath);
            final Value value = index < 0 ? property.getValue() : property.getValues()[index];
            final Binary binary = value.getBinary();
            try (InputStream in = binary.getStream()) {
                return new ByteArrayInputStream(in.readAllBytes());
            } finally {
                binary.dispose();
            }
        } catch (RepositoryException e) {
            throw new IOException("Cannot read binary '" + resourcePath + "' from the repository", e);
        }
    }
}
