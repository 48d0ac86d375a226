// Stand-in for the configuration-management library: security properties whose values the system adds to.
package org.talvovia.cm.engine;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

public final class ConfigurationCategoryUtils {

    private ConfigurationCategoryUtils() {
    }

    /**
     * The members of a group: configuration sets them, but the system adds to them.
     */
    public static boolean isOverridingCategoryForSecurityProperty(final Property property) throws RepositoryException {
        return "hipposys:members".equals(property.getName())
                && property.getParent().getPath().startsWith("/hippo:configuration/hippo:groups/");
    }
}
