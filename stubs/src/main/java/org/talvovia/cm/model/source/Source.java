// Stand-in for the configuration-management library: a source file of a module.
package org.talvovia.cm.model.source;

import org.talvovia.cm.model.impl.ModuleImpl;

public interface Source {

    ModuleImpl getModule();

    String getPath();

    String getFolderPath();

    String toModulePath(String resourcePath);
}
