// Stand-in for the configuration-management library: reads the resource files that a source names.
package org.talvovia.cm.model.source;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceInputProvider {
    InputStream getResourceInputStream(Source source, String resourcePath) throws IOException;
}
